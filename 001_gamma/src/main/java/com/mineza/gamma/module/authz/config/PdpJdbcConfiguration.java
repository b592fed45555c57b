/*
 * Supplies the JDBC PDP repository when the active backend resolves to JDBC.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.infra.repository.pdp.JdbcAuthzPdpRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/** JDBC PDP registry bean; {@link AuthzPdpRepository}. */
@AuthzPersistence(Backend.JDBC)
public class PdpJdbcConfiguration {

    /**
     * Created after authzLiquibaseRunner, which applies the migrations during its own creation
     * unless management.jdbc.liquibase=false.
     */
    @Bean
    @DependsOn("authzLiquibaseRunner")
    public AuthzPdpRepository authzPdpRepository(@Qualifier("authzJdbcTemplate") JdbcTemplate jdbc, Environment environment) {
        // Only the shared JdbcTemplate and the table prefix (empty by default) are passed; no
        // transaction template or paging helper is passed.
        return new JdbcAuthzPdpRepository(jdbc, AuthzJdbcConfiguration.managementJdbcPrefix(environment));
    }
}
