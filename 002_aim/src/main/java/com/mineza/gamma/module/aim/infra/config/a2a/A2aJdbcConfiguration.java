/*
 * Registers the JDBC-backed A2A proxy repository. The import selector's scan of the config package
 * and its subpackages finds this class through AimPersistence, and imports it only when the
 * management type resolves to jdbc.
 */
package com.mineza.gamma.module.aim.infra.config.a2a;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.repository.a2a.JdbcA2aProxyRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Jdbc wiring for the A2A proxy repository.
 *
 * <p>The table prefix comes from {@code AimJdbcConfiguration#managementJdbcPrefix(Environment)}.
 */
@AimPersistence(Backend.JDBC)
public class A2aJdbcConfiguration {

    /** Registers the JDBC repository pointed at {@code aimJdbcTemplate}, after {@code aimLiquibaseRunner}. */
    @Bean
    @DependsOn("aimLiquibaseRunner")
    public GammaA2aProxyRepository jdbcGammaA2aProxyRepository(
        @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
        ObjectMapper objectMapper,
        Environment environment
    ) {
        // The table prefix is read from the environment once, at bean creation, and passed to the
        // repository with the qualified template and the shared ObjectMapper.
        return new JdbcA2aProxyRepository(aimJdbcTemplate, objectMapper, AimJdbcConfiguration.managementJdbcPrefix(environment));
    }
}
