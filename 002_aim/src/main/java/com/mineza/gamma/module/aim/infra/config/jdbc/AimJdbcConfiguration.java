package com.mineza.gamma.module.aim.infra.config.jdbc;

import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimLiquibaseRunner;

import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Shared JDBC wiring for the AIM module.
 *
 * <p>{@link AimLiquibaseRunner} runs the Liquibase changelog when the bean is created
 * (unless {@code jdbc.liquibase} is disabled). JDBC repository beans declare
 * {@code @DependsOn("aimLiquibaseRunner")} so the schema exists before they are built.
 */
@AimPersistence(Backend.JDBC)
public class AimJdbcConfiguration {

    /**
     * Runs Liquibase migrations before any repository is instantiated.
     * Repositories depend on this bean via {@code @DependsOn}, so Spring
     * guarantees the bean is fully initialised before they are constructed.
     */
    @Bean
    public AimLiquibaseRunner aimLiquibaseRunner(
            @Qualifier("graviteeDataSource") DataSource dataSource,
            Environment environment) {
        // The runner is created even when migrations are skipped. Beans declaring
        // @DependsOn("aimLiquibaseRunner") therefore still resolve when jdbc.liquibase is false.
        AimLiquibaseRunner runner =
                new AimLiquibaseRunner(dataSource, managementJdbcPrefix(environment));
        // This defaults to true, so migrations run unless the flag is set to false under
        // management.* or repositories.management.*.
        if (managementProperty(environment, "jdbc.liquibase", Boolean.class, true)) {
            runner.run();
        }
        return runner;
    }

    @Bean
    public JdbcTemplate aimJdbcTemplate(@Qualifier("graviteeDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /** Table prefix configured for the management repository. */
    public static String managementJdbcPrefix(Environment environment) {
        // An empty default leaves table names unprefixed. Liquibase and every JDBC repository read
        // the prefix here, so the tables they address stay in step.
        return managementProperty(environment, "jdbc.prefix", String.class, "");
    }

    /** Reads {@code management.<key>}, falling back to {@code repositories.management.<key>}. */
    private static <T> T managementProperty(
            Environment environment, String key, Class<T> type, T defaultValue) {
        // The management.* key takes priority and is used whenever present. For example,
        // management.jdbc.prefix=aim_ with repositories.management.jdbc.prefix=x_ yields aim_. The
        // repositories.management.* key and then the default apply only when the scoped lookup
        // returns null.
        T scoped = environment.getProperty("management." + key, type);
        return scoped != null
                ? scoped
                : environment.getProperty("repositories.management." + key, type, defaultValue);
    }

    /** Placeholder for JDBC ports without a relational adapter yet; fails on use, bootable at start. */
    @SuppressWarnings("unchecked")
    public static <T> T notSupportedOnJdbcYet(Class<T> port, String domain) {
        return (T)
                Proxy.newProxyInstance(
                        port.getClassLoader(),
                        new Class<?>[] {port},
                        (proxy, method, args) ->
                                switch (method.getName()) {
                                    // equals, hashCode and toString are answered locally with
                                    // identity semantics. The proxy can then be logged, compared
                                    // or kept in collections without throwing.
                                    case "equals" -> proxy == args[0];
                                    case "hashCode" -> System.identityHashCode(proxy);
                                    case "toString" -> domain + " repository (not supported on jdbc yet)";
                                    // Every other port method throws. The application starts, and
                                    // the error surfaces only when this repository is actually
                                    // called.
                                    default -> throw new IllegalStateException(
                                            "aim module: "
                                                    + domain
                                                    + " repositories do not support"
                                                    + " management.type=jdbc yet");
                                });
    }
}
