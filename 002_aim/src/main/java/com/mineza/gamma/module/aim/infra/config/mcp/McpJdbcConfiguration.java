/*
 * Registers the JDBC-backed MCP proxy repository, built on aimJdbcTemplate with the configured
 * table prefix and exposed only through an encrypting wrapper over the module's
 * CredentialEncryptor bean. The bean depends on aimLiquibaseRunner, so when migrations are enabled
 * they finish before the repository is created.
 */
package com.mineza.gamma.module.aim.infra.config.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.crypto.McpUpstreamAuthEncryptor;
import com.mineza.gamma.module.aim.infra.repository.mcp.EncryptingMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.mcp.JdbcMcpProxyRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JDBC wiring for the MCP proxy product.
 *
 * <p>Registers {@link JdbcMcpProxyRepository} wrapped in an
 * {@link EncryptingMcpProxyRepository} that uses {@link McpUpstreamAuthEncryptor}.
 */
@AimPersistence(Backend.JDBC)
public class McpJdbcConfiguration {

    /** The {@link Environment} supplies the management table prefix. */
    @Bean
    @DependsOn("aimLiquibaseRunner")
    public GammaMcpProxyRepository jdbcGammaMcpProxyRepository(
            @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
            ObjectMapper objectMapper,
            Environment environment,
            CredentialEncryptor aimCredentialEncryptor
    ) {
        // The inner repository stays a local variable rather than a bean, so other beans can reach
        // it only through the wrapper. Its prefix comes from management.jdbc.prefix, falling back
        // to repositories.management.jdbc.prefix and then to an empty string.
        GammaMcpProxyRepository inner = new JdbcMcpProxyRepository(
                aimJdbcTemplate, objectMapper, AimJdbcConfiguration.managementJdbcPrefix(environment));
        // McpUpstreamAuthEncryptor is built around the injected aimCredentialEncryptor, and the
        // wrapper is what Spring registers as GammaMcpProxyRepository.
        return new EncryptingMcpProxyRepository(inner, new McpUpstreamAuthEncryptor(aimCredentialEncryptor));
    }
}
