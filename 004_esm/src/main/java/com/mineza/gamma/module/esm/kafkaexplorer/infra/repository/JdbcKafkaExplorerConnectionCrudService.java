/*
 * Stores kafka explorer connections in one relational table, named by an optional prefix plus a
 * fixed suffix, through JdbcTemplate with positional parameters. Each public operation maps
 * between the domain model and a flat document through the document mapper and runs its SQL.
 * Unexpected runtime failures are passed to technical, which turns them into the domain exception
 * and adds a diagnosis for a missing table or an unreachable database. Lookups and updates are
 * scoped by id or crossId together with the environment id, while delete uses the id alone. search
 * builds one WHERE clause with its parameter array, counts the matches first, and only then
 * fetches a sorted, paged slice.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.esm.config.EsmJdbcLike;
import com.mineza.gamma.module.esm.config.EsmJdbcPaging;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaExplorerConnectionsPage;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

import lombok.CustomLog;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC implementation of {@link KafkaExplorerConnectionCrudService}.
 */
@CustomLog
public class JdbcKafkaExplorerConnectionCrudService implements KafkaExplorerConnectionCrudService {

    public static final String TABLE_SUFFIX = "kafka_explorer_connections";

    // SQLSTATEs for "relation does not exist": PostgreSQL, MySQL/MariaDB and (ODBC style) H2/SQL Server.
    static final Set<String> MISSING_TABLE_SQL_STATES = Set.of("42P01", "42S02", "S0002");

    /**
     * Maps API sort keys to column names; a sortBy outside this map is never put into the SQL and
     * falls back to name.
     */
    private static final Map<String, String> SORTABLE_COLUMNS = Map.of(
        "name", "name",
        "createdAt", "created_at",
        "updatedAt", "updated_at"
    );

    /**
     * Column list shared by findOne and search, so ROW_MAPPER always finds the columns it reads by
     * name.
     */
    private static final String SELECT_ALL =
        """
        id, cross_id, environment_id, organization_id, name, description, type, definition, created_at, updated_at""";

    /**
     * Timestamps become Instants and nulls stay null; definition is read as the raw column string.
     */
    private static final RowMapper<KafkaExplorerConnectionDocument> ROW_MAPPER = (rs, rowNum) ->
        KafkaExplorerConnectionDocument
            .builder()
            .id(rs.getString("id"))
            .crossId(rs.getString("cross_id"))
            .environmentId(rs.getString("environment_id"))
            .organizationId(rs.getString("organization_id"))
            .name(rs.getString("name"))
            .description(rs.getString("description"))
            .type(rs.getString("type"))
            .definition(rs.getString("definition"))
            .createdAt(toInstant(rs.getTimestamp("created_at")))
            .updatedAt(toInstant(rs.getTimestamp("updated_at")))
            .build();

    private final JdbcTemplate jdbcTemplate;
    private final EsmJdbcPaging paging;
    private final ObjectMapper objectMapper;
    private final String tableName;

    public JdbcKafkaExplorerConnectionCrudService(
        final JdbcTemplate jdbcTemplate,
        final EsmJdbcPaging paging,
        final ObjectMapper objectMapper,
        final String tablePrefix
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.paging = paging;
        this.objectMapper = objectMapper;
        // A null prefix gives the bare suffix, and the prefix "esm_" gives
        // esm_kafka_explorer_connections; the name is concatenated into every statement, not
        // bound.
        this.tableName = (tablePrefix == null ? "" : tablePrefix) + TABLE_SUFFIX;
    }

    @Override
    public KafkaExplorerConnection create(final KafkaExplorerConnection connection) {
        try {
            // Mapping runs inside the try, so its failures also go through technical unless they
            // are already the domain exception.
            final KafkaExplorerConnectionDocument document = KafkaExplorerConnectionDocumentMapper.toDocument(connection, objectMapper);
            jdbcTemplate.update(
                //language=sql
                "INSERT INTO " + tableName + " (id, cross_id, environment_id, organization_id, name, description, type, definition, " +
                "created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                document.getId(),
                document.getCrossId(),
                document.getEnvironmentId(),
                document.getOrganizationId(),
                document.getName(),
                document.getDescription(),
                document.getType(),
                document.getDefinition(),
                toTimestamp(document.getCreatedAt()),
                toTimestamp(document.getUpdatedAt())
            );
            // Returns the mapped document instead of re-reading the row, so the result shows what
            // was written rather than any database-side values.
            return KafkaExplorerConnectionDocumentMapper.toDomain(document, objectMapper);
        } catch (final DuplicateKeyException e) {
            throw new KafkaExplorerConnectionException(
                "A connection with crossId [" + connection.crossId() + "] already exists in environment [" + connection.environmentId() + "]",
                KafkaExplorerConnectionException.Code.CONFLICT,
                e
            );
        } catch (final KafkaExplorerConnectionException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw technical("Failed to create kafka explorer connection", e);
        }
    }

    @Override
    public Optional<KafkaExplorerConnection> findByIdAndEnvironmentId(final String id, final String environmentId) {
        try {
            // The where fragment is a literal and the values are bound; findOne keeps only the
            // first row.
            return findOne("id = ? AND environment_id = ?", id, environmentId);
        } catch (final RuntimeException e) {
            throw technical("Failed to find kafka explorer connection " + id, e);
        }
    }

    @Override
    public Optional<KafkaExplorerConnection> findByCrossIdAndEnvironmentId(final String crossId, final String environmentId) {
        try {
            return findOne("cross_id = ? AND environment_id = ?", crossId, environmentId);
        } catch (final RuntimeException e) {
            throw technical("Failed to find kafka explorer connection by crossId " + crossId, e);
        }
    }

    @Override
    public KafkaExplorerConnectionsPage search(final SearchInput input) {
        // A non-null empty id list means nothing can match, so the method returns without querying
        // and never emits "IN ()"; a null list means no id filter.
        if (input.connectionIds() != null && input.connectionIds().isEmpty()) {
            return new KafkaExplorerConnectionsPage(List.of(), 0L);
        }
        try {
            // where and params grow in step: each appended ? gets its value added in the same
            // order. Environment e1, ids [a, b] and a query give "environment_id = ? AND id IN
            // (?,?) AND (...)" with params [e1, a, b, p, p].
            final StringBuilder where = new StringBuilder("environment_id = ?");
            final ArrayList<Object> params = new ArrayList<>();
            params.add(input.environmentId());
            if (input.connectionIds() != null) {
                where.append(" AND id IN (").append(placeholders(input.connectionIds().size())).append(')');
                params.addAll(input.connectionIds());
            }
            if (input.types() != null && !input.types().isEmpty()) {
                where.append(" AND type IN (").append(placeholders(input.types().size())).append(')');
                params.addAll(input.types());
            }
            // The same pattern is bound twice, once for name and once for description; both sides
            // are lowercased for case-insensitive matching, and '!' is declared as the LIKE escape
            // character.
            if (input.query() != null && !input.query().isBlank()) {
                where
                    .append(" AND (LOWER(name) LIKE LOWER(?)")
                    .append(" ESCAPE '!'")
                    .append(" OR LOWER(description) LIKE LOWER(?)")
                    .append(" ESCAPE '!'")
                    .append(')');
                final String pattern = EsmJdbcLike.contains(input.query());
                params.add(pattern);
                params.add(pattern);
            }
            final String whereClause = where.toString();
            final Object[] whereParams = params.toArray();
            // The count uses the same clause and parameters as the page query, so total is the
            // full match count regardless of paging.
            final Long total = jdbcTemplate.queryForObject(
                "SELECT count(*) FROM " + tableName + " WHERE " + whereClause,
                Long.class,
                whereParams
            );
            // With no matches, the page query is skipped.
            if (total == null || total == 0L) {
                return new KafkaExplorerConnectionsPage(List.of(), 0L);
            }
            // The offset is page * perPage, so page is zero-based: page 2 with perPage 20 skips 40
            // rows. The cast makes the multiplication long, so it cannot overflow int.
            final StringBuilder sql = new StringBuilder("SELECT ")
                .append(SELECT_ALL)
                .append(" FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append(whereClause)
                .append(" ORDER BY ")
                .append(sortColumn(input.sortBy()))
                .append(' ')
                .append(sortDirection(input.sortOrder()))
                .append(' ')
                .append(paging.clause(input.perPage(), (long) input.page() * input.perPage()));
            // Bound with the same whereParams as the count, so nothing appended after the where
            // clause may add placeholders.
            final List<KafkaExplorerConnectionDocument> documents = jdbcTemplate.query(sql.toString(), ROW_MAPPER, whereParams);
            final List<KafkaExplorerConnection> connections = documents
                .stream()
                .map(document -> KafkaExplorerConnectionDocumentMapper.toDomain(document, objectMapper))
                .toList();
            return new KafkaExplorerConnectionsPage(connections, total);
        } catch (final KafkaExplorerConnectionException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw technical("Failed to search kafka explorer connections", e);
        }
    }

    @Override
    public KafkaExplorerConnection update(final KafkaExplorerConnection connection) {
        try {
            final KafkaExplorerConnectionDocument document = KafkaExplorerConnectionDocumentMapper.toDocument(connection, objectMapper);
            // Every column except id and environment_id is overwritten, created_at included, so
            // the caller must supply the original creation time.
            final int updated = jdbcTemplate.update(
                //language=sql
                "UPDATE " +
                tableName +
                " SET cross_id = ?, organization_id = ?, name = ?, description = ?, type = ?, definition = ?, " +
                "created_at = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
                document.getCrossId(),
                document.getOrganizationId(),
                document.getName(),
                document.getDescription(),
                document.getType(),
                document.getDefinition(),
                toTimestamp(document.getCreatedAt()),
                toTimestamp(document.getUpdatedAt()),
                document.getId(),
                document.getEnvironmentId()
            );
            // Zero rows means no row matches both id and environment; the exception is rethrown
            // unchanged by the first catch below.
            if (updated == 0) {
                throw new KafkaExplorerConnectionException(
                    "Kafka explorer connection " + connection.id() + " not found in environment " + connection.environmentId(),
                    KafkaExplorerConnectionException.Code.NOT_FOUND
                );
            }
            return KafkaExplorerConnectionDocumentMapper.toDomain(document, objectMapper);
        } catch (final KafkaExplorerConnectionException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw technical("Failed to update kafka explorer connection " + connection.id(), e);
        }
    }

    @Override
    public void delete(final String id) {
        try {
            // Scoped by id only, not by environment; a missing id affects zero rows and raises
            // nothing.
            jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ?", id);
        } catch (final RuntimeException e) {
            throw technical("Failed to delete kafka explorer connection " + id, e);
        }
    }

    private Optional<KafkaExplorerConnection> findOne(final String where, final Object... params) {
        final List<KafkaExplorerConnectionDocument> documents = jdbcTemplate.query(
            "SELECT " + SELECT_ALL + " FROM " + tableName + " WHERE " + where,
            ROW_MAPPER,
            params
        );
        return documents.stream().findFirst().map(document -> KafkaExplorerConnectionDocumentMapper.toDomain(document, objectMapper));
    }

    /**
     * A count of 3 gives "?,?,?"; empty lists are filtered out before this is called.
     */
    private static String placeholders(final int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * name sorts as LOWER(name) for case-insensitive order, and other columns sort raw; a null or
     * unknown sortBy gives LOWER(name).
     */
    private static String sortColumn(final String sortBy) {
        final String column = SORTABLE_COLUMNS.getOrDefault(sortBy, "name");
        return "name".equals(column) ? "LOWER(name)" : column;
    }

    /**
     * Only "desc", in any letter case, gives DESC; null or anything else gives ASC.
     */
    private static String sortDirection(final String sortOrder) {
        return "desc".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC";
    }

    private static Timestamp toTimestamp(final Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    private static Instant toInstant(final Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }

    /**
     * Routes a repository failure: a missing ESM schema gets a loud, diagnosable
     * message; an unreachable database gets a client-safe one while the detail is
     * logged with the datasource description; anything else keeps the given message.
     */
    private KafkaExplorerConnectionException technical(final String message, final RuntimeException cause) {
        // Checked first, so a missing table is reported as such even when the database exception
        // is wrapped several times.
        if (isMissingEsmSchema(cause)) {
            final String diagnosis =
                "ESM table [" +
                tableName +
                "] does not exist. This is the expected symptom of the module's own liquibase migration " +
                "having been skipped (jdbc.liquibase=false / repositories.management.jdbc.liquibase=false): " +
                "apply the ESM changelog (liquibase/esm/master.yml) against this datasource manually, " +
                "or re-enable jdbc.liquibase and restart.";
            log.error(diagnosis, cause);
            return new KafkaExplorerConnectionException(diagnosis, KafkaExplorerConnectionException.Code.TECHNICAL, cause);
        }
        // The returned message leaves out the datasource description, which goes only to the log.
        if (isDatabaseUnreachable(cause)) {
            final String clientSafeDiagnosis = "Unable to reach the database backing ESM table [" + tableName + "]";
            log.error("{} (datasource {})", clientSafeDiagnosis, describeDataSource(), cause);
            return new KafkaExplorerConnectionException(clientSafeDiagnosis, KafkaExplorerConnectionException.Code.TECHNICAL, cause);
        }
        return new KafkaExplorerConnectionException(message, KafkaExplorerConnectionException.Code.TECHNICAL, cause);
    }

    /**
     * Walks the whole cause chain because the driver's SQLException is usually wrapped; the first
     * SQLException with a listed SQLState returns true.
     */
    private static boolean isMissingEsmSchema(final Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof final SQLException sqlException && sqlException.getSQLState() != null) {
                if (MISSING_TABLE_SQL_STATES.contains(sqlException.getSQLState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches DataAccessResourceFailureException or any subclass anywhere in the chain.
     */
    private static boolean isDatabaseUnreachable(final Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof DataAccessResourceFailureException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Describes the datasource for the operator log, falling back to its class name.
     */
    private String describeDataSource() {
        // String.valueOf accepts null and otherwise uses the datasource's toString; if that
        // throws, the class name or "unknown" is used instead.
        try {
            return String.valueOf(jdbcTemplate.getDataSource());
        } catch (final RuntimeException e) {
            final DataSource dataSource = jdbcTemplate.getDataSource();
            return dataSource == null ? "unknown" : dataSource.getClass().getName();
        }
    }
}
