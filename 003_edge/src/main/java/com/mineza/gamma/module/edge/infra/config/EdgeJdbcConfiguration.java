package com.mineza.gamma.module.edge.infra.config;

import com.mineza.gamma.module.edge.infra.repository.jdbc.EdgeLiquibaseRunner;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Infrastructure pour la configuration edge : migrations Liquibase + {@link JdbcTemplate}
 * sur la datasource {@code graviteeDataSource}.
 */
@EdgePersistence(Backend.JDBC)
public class EdgeJdbcConfiguration {

    /**
     * Bean exécutant les migrations Liquibase (si {@code jdbc.liquibase} est actif). Les repositories JDBC
     * dépendent de ce nom via {@code @DependsOn} pour ne démarrer qu'après lui.
     */
    @Bean
    public EdgeLiquibaseRunner edgeLiquibaseRunner(
        @Qualifier("graviteeDataSource") final DataSource dataSource,
        final Environment environment
    ) {
        // The runner is built even when migrations are off, so the bean that @DependsOn names
        // always exists.
        final EdgeLiquibaseRunner runner = new EdgeLiquibaseRunner(dataSource, managementJdbcPrefix(environment));
        // Migrations are on by default when neither property is set.
        if (managementProperty(environment, "jdbc.liquibase", Boolean.class, true)) {
            runner.run();
        }
        return runner;
    }

    @Bean
    public JdbcTemplate edgeJdbcTemplate(@Qualifier("graviteeDataSource") final DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    public static String managementJdbcPrefix(final Environment environment) {
        // The empty default means table names carry no prefix.
        return managementProperty(environment, "jdbc.prefix", String.class, "");
    }

    /**
     * Propriété de gestion JDBC : {@code management.xxx} en priorité, sinon
     * {@code repositories.management.xxx} (fallback repositories).
     */
    private static <T> T managementProperty(
        final Environment environment,
        final String key,
        final Class<T> type,
        final T defaultValue
    ) {
        // Example: management.jdbc.prefix=edge_ wins over repositories.management.jdbc.prefix=x_.
        // With neither set, the default applies. A scoped value always wins, even when it equals
        // the default.
        final T scoped = environment.getProperty("management." + key, type);
        return scoped != null ? scoped : environment.getProperty("repositories.management." + key, type, defaultValue);
    }
}
