/*
 * Provides the JDBC-backed EdgeConfigurationRepository. It is picked by the import selector only
 * when the JDBC backend is chosen, and it uses the edgeJdbcTemplate and migration runner beans of
 * the JDBC configuration.
 */
package com.mineza.gamma.module.edge.infra.config;

import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;
import com.mineza.gamma.module.edge.infra.repository.JdbcEdgeConfigurationRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

@EdgePersistence(Backend.JDBC)
public class EdgeConfigurationJdbcConfiguration {

    @Bean
    @DependsOn("edgeLiquibaseRunner")
    public EdgeConfigurationRepository jdbcEdgeConfigurationRepository(
        @Qualifier("edgeJdbcTemplate") final JdbcTemplate edgeJdbcTemplate,
        final Environment environment
    ) {
        // The table prefix comes from management.jdbc.prefix, or
        // repositories.management.jdbc.prefix when that is unset, so the repository and the
        // migrations name the same tables.
        return new JdbcEdgeConfigurationRepository(edgeJdbcTemplate, EdgeJdbcConfiguration.managementJdbcPrefix(environment));
    }
}
