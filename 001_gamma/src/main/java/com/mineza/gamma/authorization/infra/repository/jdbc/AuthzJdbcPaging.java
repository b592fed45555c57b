/*
 * Produces the row-limiting SQL suffix for the connected database, using either the SQL Server
 * form or the LIMIT/OFFSET form. The product name is read from connection metadata on first use
 * and cached for the instance's lifetime, so one instance serves one data source.
 */
package com.mineza.gamma.authorization.infra.repository.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public final class AuthzJdbcPaging {

    private static final String SQL_SERVER_PRODUCT = "microsoft sql server";

    private final DataSource dataSource;
    /**
     * The result is resolved lazily and cached. It is volatile so other threads see it, and a race
     * only repeats the same metadata lookup.
     */
    private volatile Boolean sqlServer;

    private AuthzJdbcPaging(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Each call creates a new instance with its own cache.
     */
    public static AuthzJdbcPaging forDataSource(DataSource dataSource) {
        return new AuthzJdbcPaging(dataSource);
    }

    /**
     * The portion of SQL appended after an {@code ORDER BY} to paginate results. Database specific syntax expects a
     * non-empty {@code ORDER BY} clause: the caller must provide a deterministic order.
     */
    public String clause(int limit, long offset) {
        // For limit 20 and offset 40 this gives "OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY" on SQL
        // Server and "LIMIT 20 OFFSET 40" elsewhere.
        return isSqlServer() ? "OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY" : "LIMIT " + limit + " OFFSET " + offset;
    }

    private boolean isSqlServer() {
        // Reading the volatile field once into a local keeps the null check and the returned value
        // consistent.
        Boolean resolved = sqlServer;
        if (resolved == null) {
            // The match is a case-insensitive substring test. A null product name counts as not
            // SQL Server.
            resolved = readDatabaseProduct().toLowerCase().contains(SQL_SERVER_PRODUCT);
            sqlServer = resolved;
        }
        return resolved;
    }

    /**
     * This borrows one connection and closes it. A failure is not cached, so the next call tries
     * again.
     */
    private String readDatabaseProduct() {
        try (Connection connection = dataSource.getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName();
            // A missing name becomes empty so that the caller can lowercase it.
            return product == null ? "" : product;
        } catch (SQLException e) {
            // A metadata failure surfaces from clause() as IllegalStateException.
            throw new IllegalStateException("Unable to read the database product name", e);
        }
    }
}
