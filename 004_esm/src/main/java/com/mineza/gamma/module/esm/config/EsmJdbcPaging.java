package com.mineza.gamma.module.esm.config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Renders the paging clause of the JDBC feature repositories for the dialect of the management
 * datasource: ANSI {@code OFFSET m ROWS FETCH NEXT n ROWS ONLY} for Microsoft SQL Server,
 * {@code LIMIT n OFFSET m} for every other engine.
 */
public final class EsmJdbcPaging {

    private static final String SQL_SERVER_PRODUCT = "microsoft sql server";

    private final DataSource dataSource;
    /**
     * Null until first use, because the product lookup opens a connection and its answer is then
     * cached. Concurrent first calls may each look it up, but they store the same result.
     */
    private volatile Boolean sqlServer;

    private EsmJdbcPaging(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static EsmJdbcPaging forDataSource(final DataSource dataSource) {
        return new EsmJdbcPaging(dataSource);
    }

    /**
     * Returns the paging clause of the dialect with {@code limit} and {@code offset} inlined:
     * {@code LIMIT n OFFSET m} or its SQL-Server {@code OFFSET m ROWS FETCH NEXT n ROWS ONLY}
     * equivalent.
     */
    public String clause(final int limit, final long offset) {
        // Example: clause(20, 40) gives "LIMIT 20 OFFSET 40", or "OFFSET 40 ROWS FETCH NEXT 20
        // ROWS ONLY" on SQL Server.
        return isSqlServer()
            ? "OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY"
            : "LIMIT " + limit + " OFFSET " + offset;
    }

    private boolean isSqlServer() {
        Boolean resolved = sqlServer;
        if (resolved == null) {
            resolved = readDatabaseProduct().toLowerCase().contains(SQL_SERVER_PRODUCT);
            sqlServer = resolved;
        }
        return resolved;
    }

    private String readDatabaseProduct() {
        try (Connection connection = dataSource.getConnection()) {
            final String product = connection.getMetaData().getDatabaseProductName();
            // A driver that reports no product name is treated as non-SQL-Server and gets LIMIT
            // syntax.
            return product == null ? "" : product;
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the database product name", e);
        }
    }
}
