package com.mineza.gamma.module.edge.infra.repository.jdbc;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCommandStep;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lombok.Generated;

import org.slf4j.Logger;

/**
 * Executes the edge liquibase changelog ({@link #CHANGELOG}) against the management datasource,
 * with changelog and lock tables dedicated to edge and prefixed with the jdbc table prefix.
 * <p>
 * The table prefix is passed to the changelog as the {@link #CHANGELOG_PREFIX_PARAMETER} parameter.
 * <p>
 * A failing run is attempted up to {@link #MAX_ATTEMPTS} times, since several instances may
 * initialize the same schema concurrently; the changelog lock wait is set to
 * {@link #LOCK_WAIT_TIME_MINUTES} minutes.
 */
public class EdgeLiquibaseRunner {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(EdgeLiquibaseRunner.class);

    static final String CHANGELOG = "liquibase/edge/master.yml";

    /** Changelog bookkeeping table name, prefixed with the jdbc table prefix when applied. */
    static final String CHANGELOG_TABLE = "edge_databasechangelog";

    static final String CHANGELOG_LOCK_TABLE = "edge_databasechangeloglock";

    /** Changelog parameter carrying the jdbc table prefix. */
    static final String CHANGELOG_PREFIX_PARAMETER = "edge_prefix";

    /** Liquibase measures this wait in minutes. */
    static final long LOCK_WAIT_TIME_MINUTES = 5;

    static final int MAX_ATTEMPTS = 3;

    static final long RETRY_BACKOFF_MILLIS = 250;

    private final DataSource dataSource;
    private final String prefix;

    public EdgeLiquibaseRunner(final DataSource dataSource, final String prefix) {
        this.dataSource = dataSource;
        this.prefix = prefix;
    }

    public void run() {
        log.info("Applying edge liquibase changelogs");
        Exception lastFailure = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                applyChangelog();
                log.info("Edge liquibase changelogs applied");
                return;
            } catch (Exception e) {
                lastFailure = e;
                if (attempt < MAX_ATTEMPTS) {
                    log.warn(
                        "Edge liquibase migration attempt {}/{} failed, retrying " +
                        "(this is expected when another instance is initializing the same schema concurrently): {}",
                        attempt,
                        MAX_ATTEMPTS,
                        e.getMessage()
                    );
                    sleepBeforeRetry();
                }
            }
        }
        log.error("Edge liquibase migration failed against datasource {}", describeDataSource(), lastFailure);
        throw new IllegalStateException("Unable to apply edge liquibase changelogs", lastFailure);
    }

    private void applyChangelog() throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            database.setDatabaseChangeLogTableName(prefix + CHANGELOG_TABLE);
            database.setDatabaseChangeLogLockTableName(prefix + CHANGELOG_LOCK_TABLE);

            final ChangeLogParameters parameters = new ChangeLogParameters(database);
            parameters.set(CHANGELOG_PREFIX_PARAMETER, prefix);

            Scope.child(
                Map.of(GlobalConfiguration.CHANGELOGLOCK_WAIT_TIME.getKey(), LOCK_WAIT_TIME_MINUTES),
                () ->
                    Scope.child(
                        Scope.Attr.resourceAccessor,
                        new ClassLoaderResourceAccessor(EdgeLiquibaseRunner.class.getClassLoader()),
                        () ->
                            new CommandScope(UpdateCommandStep.COMMAND_NAME)
                                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                                .addArgumentValue(UpdateCommandStep.CHANGELOG_FILE_ARG, CHANGELOG)
                                .addArgumentValue(DatabaseChangelogCommandStep.CHANGELOG_PARAMETERS, parameters)
                                .execute()
                    )
            );
        }
    }

    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(RETRY_BACKOFF_MILLIS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private String describeDataSource() {
        try {
            return dataSource.toString();
        } catch (RuntimeException e) {
            return dataSource.getClass().getName();
        }
    }
}
