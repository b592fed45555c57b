/*
 * Runs a Liquibase update of the authorization changelog against a DataSource. run borrows one
 * connection and wraps it in the matching Liquibase Database. It gives the history and lock tables
 * the configured prefix and passes the prefix to the changelogs as a parameter. It then executes
 * the update command inside a scope whose resource accessor reads from this class's loader. The
 * instance keeps only the data source and prefix, so run can be called again, and Liquibase then
 * applies only the changesets its history table does not yet record.
 */
package com.mineza.gamma.authorization.infra.repository.jdbc;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.sql.Connection;

import javax.sql.DataSource;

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

import org.slf4j.Logger;

/**
 * Applies the authorization changelogs with their own prefixed history and lock tables, so they stay apart
 * from any other Liquibase history in the same schema.
 */
public class AuthzLiquibaseRunner {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzLiquibaseRunner.class);
    /**
     * Path from the classpath root, resolved by the ClassLoaderResourceAccessor set up in run.
     */
    private static final String CHANGELOG = "liquibase/authz/master.yml";
    private static final String CHANGELOG_TABLE = "authz_databasechangelog";
    private static final String CHANGELOG_LOCK_TABLE = "authz_databasechangeloglock";

    private final DataSource dataSource;
    private final String prefix;

    public AuthzLiquibaseRunner(DataSource dataSource, String prefix) {
        this.dataSource = dataSource;
        this.prefix = prefix;
    }

    /**
     * Blocks until every pending changeset has run, and only logs success after the command
     * returns.
     */
    public void run() {
        log.info("Applying authorization liquibase changelogs");

        // The connection is closed once run ends. Any failure, checked ones from the command
        // included, is rethrown as IllegalStateException.
        try (Connection connection = dataSource.getConnection()) {
            // Liquibase picks the database dialect from the connection's metadata, so the same
            // runner serves any supported JDBC database.
            Database database = DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(new JdbcConnection(connection));

            // With prefix "gio_" the table is "gio_authz_databasechangelog". Changing the prefix
            // points Liquibase at a different history table, so it treats every changeset as not
            // yet applied.
            database.setDatabaseChangeLogTableName(prefix + CHANGELOG_TABLE);
            // The lock table takes the same prefix, so two runners with different prefixes lock
            // independently.
            database.setDatabaseChangeLogLockTableName(prefix + CHANGELOG_LOCK_TABLE);

            ChangeLogParameters parameters = new ChangeLogParameters(database);
            // The prefix is exposed to the changelog files as the authz_prefix parameter.
            parameters.set("authz_prefix", prefix);

            // The changelog path is resolved through this class's loader, so it is read from the
            // module's classpath.
            Scope.child(Scope.Attr.resourceAccessor, new ClassLoaderResourceAccessor(AuthzLiquibaseRunner.class.getClassLoader()), () ->
                    new CommandScope(UpdateCommandStep.COMMAND_NAME)
                            .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                            .addArgumentValue(UpdateCommandStep.CHANGELOG_FILE_ARG, CHANGELOG)
                            .addArgumentValue(DatabaseChangelogCommandStep.CHANGELOG_PARAMETERS, parameters)
                            .execute());

            log.info("authorization liquibase changelogs applied");
        } catch (Exception e) {
            // The original exception stays attached as the cause.
            throw new IllegalStateException("Unable to apply authorization liquibase changelogs", e);
        }
    }
}
