package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzLiquibaseRunner;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC-only beans shared across the repositories of the authorization
 * extension — the Liquibase runner and the Spring data-access primitives
 * ({@link JdbcTemplate}, {@link TransactionTemplate}) the JDBC repositories
 * depend on.
 *
 * <p>Active only when persistence is JDBC
 * ({@code management.type=jdbc} / {@code repositories.management.type=jdbc}).
 * Imported through {@link AuthzPersistenceImportSelector}.
 */
@AuthzPersistence(Backend.JDBC)
public class AuthzJdbcConfiguration {

    /**
     * Creates and (unless {@code management.jdbc.liquibase=false}) immediately
     * runs the Liquibase runner on the {@code graviteeDataSource}.
     */
    @Bean
    public AuthzLiquibaseRunner authzLiquibaseRunner(@Qualifier("graviteeDataSource") DataSource ds, Environment environment) {
        // The runner is always created and returned, even when migration is off, so beans naming
        // it in @DependsOn still resolve.
        AuthzLiquibaseRunner runner = new AuthzLiquibaseRunner(ds, managementJdbcPrefix(environment));
        // The default is true, so only an explicit management.jdbc.liquibase=false skips the
        // migration during bean creation.
        if (managementProperty(environment, "jdbc.liquibase", Boolean.class, true)) {
            runner.run();
        }
        return runner;
    }

    /**
     * Spring {@link JdbcTemplate} over the same data source, for the JDBC
     * repositories' SQL.
     */
    @Bean
    public JdbcTemplate authzJdbcTemplate(@Qualifier("graviteeDataSource") DataSource ds) {
        return new JdbcTemplate(ds);
    }

    /**
     * Spring {@link TransactionTemplate} (data-source transaction manager) for
     * the JDBC repositories.
     */
    @Bean
    public TransactionTemplate authzTransactionTemplate(@Qualifier("graviteeDataSource") DataSource ds) {
        // It uses the same data source as authzJdbcTemplate, so JdbcTemplate calls inside a
        // transaction callback share its connection.
        return new TransactionTemplate(new DataSourceTransactionManager(ds));
    }

    /** {@code management.jdbc.prefix} — the table prefix, empty by default. */
    public static String managementJdbcPrefix(Environment environment) {
        return managementProperty(environment, "jdbc.prefix", String.class, "");
    }

    private static <T> T managementProperty(Environment environment, String key, Class<T> type, T defaultValue) {
        // Every key is read under "management.", for example "jdbc.prefix" reads
        // management.jdbc.prefix. A missing key yields defaultValue.
        return environment.getProperty("management." + key, type, defaultValue);
    }
}
