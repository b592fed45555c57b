package com.mineza.gamma.module.esm.config;

import io.gravitee.node.logging.NodeLoggerFactory;

import javax.sql.DataSource;

import lombok.Generated;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Assembly for the JDBC persistence backend: the dedicated liquibase changelog runner and the
 * JDBC template. Carries {@link EsmPersistence @EsmPersistence(Backend.JDBC)} so that it is
 * registered only when the management repository is configured as jdbc.
 */
@EsmPersistence(Backend.JDBC)
public class EsmJdbcConfiguration {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(EsmJdbcConfiguration.class);

    @Bean
    public EsmLiquibaseRunner esmLiquibaseRunner(
        @Qualifier("graviteeDataSource") DataSource dataSource,
        final Environment environment
    ) {
        EsmLiquibaseRunner liquibaseRunner = new EsmLiquibaseRunner(dataSource, managementJdbcPrefix(environment));
        // The `jdbc.liquibase` switch (enabled by default) decides whether the migration runs.
        if (managementProperty(environment, "jdbc.liquibase", Boolean.class, true)) {
            liquibaseRunner.run();
        } else {
            log.info("ESM liquibase migration skipped (jdbc.liquibase=false)");
        }
        return liquibaseRunner;
    }

    @Bean
    public JdbcTemplate esmJdbcTemplate(@Qualifier("graviteeDataSource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Resolves the jdbc table prefix: {@code management.jdbc.prefix} when set, otherwise
     * {@code repositories.management.jdbc.prefix}, otherwise {@code ""}.
     */
    public static String managementJdbcPrefix(final Environment environment) {
        return managementProperty(environment, "jdbc.prefix", String.class, "");
    }

    /**
     * Reads a management knob: the {@code management.}-prefixed property wins over the
     * {@code repositories.management.}-prefixed one, which wins over the supplied default.
     */
    private static <T> T managementProperty(final Environment environment, final String key, final Class<T> type, final T defaultValue) {
        final T scoped = environment.getProperty("management." + key, type);
        return scoped != null ? scoped : environment.getProperty("repositories.management." + key, type, defaultValue);
    }
}
