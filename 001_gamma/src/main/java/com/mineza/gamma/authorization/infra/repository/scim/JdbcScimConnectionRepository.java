/*
 * Stores SCIM connection records in one table, named from a prefix, through Spring's JdbcTemplate,
 * with every per-connection statement scoped by both id and environment id. save first runs an
 * UPDATE and falls back to an INSERT when no row matched. Any duplicate-key failure is turned into
 * a slug conflict. markSynced and recordDiscovery change only sync or discovery columns, and only
 * while the row's updated_at still equals the value the caller read. All reads share one row
 * mapper, which rebuilds the nested discovery and attribute mapping from JSON columns through
 * private mirror records. The null meanings of those columns (no discovery, default mapping) match
 * between the write and read helpers.
 */
package com.mineza.gamma.authorization.infra.repository.scim;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mineza.gamma.authorization.core.scim.exception.ScimSlugAlreadyUsedException;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimDiscoveryOutcome;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMethod;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMode;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderConfig;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/** JDBC {@link ScimConnectionRepository}. */
public class JdbcScimConnectionRepository implements ScimConnectionRepository {

    /**
     * The order here is the order of the INSERT parameter array, and the placeholder count is
     * derived from it by splitting on commas, 29 here. Adding or moving a column means editing
     * insert and rowMapper to match.
     */
    private static final String COLUMNS =
            "id, name, slug, base_url, auth_type, auth_principal, auth_value_prefix, token_endpoint, "
                    + "token_scope, encrypted_token, identifier_attribute_path, scope, cron, enabled, "
                    + "deactivate_absent, sync_limit, environment_id, created_at, updated_at, synced_up_to, last_full_sync_at, "
                    + "last_modified_frozen, discovery_config, discovery_discovered_at, discovery_attempted_at, "
                    + "discovery_outcome, discovery_detail, pagination_mode, attribute_mapping";

    private final JdbcTemplate jdbcTemplate;
    private final String tableName;

    public JdbcScimConnectionRepository(JdbcTemplate jdbcTemplate, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        // The prefix is prepended as-is, so a prefix "app_" gives the table
        // app_authz_scim_connections. Every statement concatenates this name into its SQL text.
        this.tableName = tablePrefix + "authz_scim_connections";
    }

    /**
     * Both the UPDATE and the fallback INSERT can raise DuplicateKeyException, and either one is
     * reported as the connection's slug already being used in its environment, whichever unique
     * key was hit.
     */
    @Override
    public ScimConnection save(ScimConnection connection) {
        try {
            return upsert(connection);
        } catch (DuplicateKeyException e) {
            throw new ScimSlugAlreadyUsedException(connection.environmentId(), connection.slug());
        }
    }

    /**
     * Update-then-insert: a row matching both id and environment is overwritten, otherwise a new
     * row is inserted. The UPDATE sets neither slug nor id nor environment_id, so on an existing
     * row they keep the values they were inserted with. The same connection object is returned,
     * not a re-read of the row.
     */
    private ScimConnection upsert(ScimConnection connection) {
        DiscoveryColumns discovery = DiscoveryColumns.of(connection.discovery());
        // The parameter order must follow the SET list exactly, with the two WHERE values last.
        // Enums are stored by name(). createdAt and updatedAt go through Timestamp.from directly,
        // so they must be non-null, while the optional instants use the null-tolerant timestamp
        // helper.
        int updated = jdbcTemplate.update(
                "UPDATE "
                        + tableName
                        + " SET name = ?, base_url = ?, auth_type = ?, auth_principal = ?, auth_value_prefix = ?, "
                        + "token_endpoint = ?, token_scope = ?, encrypted_token = ?, identifier_attribute_path = ?, "
                        + "scope = ?, cron = ?, enabled = ?, deactivate_absent = ?, sync_limit = ?, created_at = ?, updated_at = ?, synced_up_to = ?, "
                        + "last_full_sync_at = ?, "
                        + "last_modified_frozen = ?, "
                        + "discovery_config = ?, discovery_discovered_at = ?, discovery_attempted_at = ?, "
                        + "discovery_outcome = ?, discovery_detail = ?, "
                        + "pagination_mode = ?, attribute_mapping = ? "
                        + "WHERE id = ? AND environment_id = ?",
                new Object[] {
                    connection.name(),
                    connection.baseUrl(),
                    connection.authType().name(),
                    connection.authPrincipal(),
                    connection.authValuePrefix(),
                    connection.tokenEndpoint(),
                    connection.tokenScope(),
                    connection.encryptedToken(),
                    connection.identifierAttributePath(),
                    connection.scope().name(),
                    connection.cron(),
                    connection.enabled(),
                    connection.deactivateAbsent(),
                    connection.syncLimit(),
                    Timestamp.from(connection.createdAt()),
                    Timestamp.from(connection.updatedAt()),
                    timestamp(connection.syncedUpTo()),
                    timestamp(connection.lastFullSyncAt()),
                    connection.lastModifiedFrozen(),
                    discovery.json(),
                    discovery.discoveredAt(),
                    discovery.attemptedAt(),
                    discovery.outcome(),
                    discovery.detail(),
                    connection.paginationMode().name(),
                    writeMapping(connection.attributeMapping()),
                    connection.id(),
                    connection.environmentId()
                });
        // Zero rows means no row had this id in this environment. A row with the same id in
        // another environment also gives zero, and the INSERT then decides the outcome.
        if (updated == 0) {
            insert(connection);
        }
        return connection;
    }

    private void insert(ScimConnection connection) {
        DiscoveryColumns discovery = DiscoveryColumns.of(connection.discovery());
        // Parameters follow COLUMNS one for one, so environment_id sits between sync_limit and
        // created_at here, unlike in the UPDATE.
        jdbcTemplate.update(
                "INSERT INTO "
                        + tableName
                        + " ("
                        + COLUMNS
                        + ") VALUES ("
                        + AuthzJdbc.placeholders(COLUMNS.split(",").length)
                        + ")",
                new Object[] {
                    connection.id(),
                    connection.name(),
                    connection.slug(),
                    connection.baseUrl(),
                    connection.authType().name(),
                    connection.authPrincipal(),
                    connection.authValuePrefix(),
                    connection.tokenEndpoint(),
                    connection.tokenScope(),
                    connection.encryptedToken(),
                    connection.identifierAttributePath(),
                    connection.scope().name(),
                    connection.cron(),
                    connection.enabled(),
                    connection.deactivateAbsent(),
                    connection.syncLimit(),
                    connection.environmentId(),
                    Timestamp.from(connection.createdAt()),
                    Timestamp.from(connection.updatedAt()),
                    timestamp(connection.syncedUpTo()),
                    timestamp(connection.lastFullSyncAt()),
                    connection.lastModifiedFrozen(),
                    discovery.json(),
                    discovery.discoveredAt(),
                    discovery.attemptedAt(),
                    discovery.outcome(),
                    discovery.detail(),
                    connection.paginationMode().name(),
                    writeMapping(connection.attributeMapping())
                });
    }

    /**
     * Runs an optimistic-concurrency update: the WHERE clause includes updated_at =
     * expectedUpdatedAt, so a row saved since the caller read it is left alone and false is
     * returned. This method does not change updated_at itself, so repeated calls with the same
     * expected value can all apply.
     */
    @Override
    public boolean markSynced(
            String environmentId,
            String connectionId,
            Instant expectedUpdatedAt,
            @Nullable Instant syncedUpTo,
            boolean lastModifiedFrozen,
            @Nullable Instant lastFullSyncAt) {
        // With lastModifiedFrozen true, synced_up_to is cleared and the flag set, and the
        // syncedUpTo argument is ignored. With false, synced_up_to changes only when a value is
        // given, and last_modified_frozen is not written at all, so an already frozen row stays
        // frozen.
        String syncedUpToAssignment = lastModifiedFrozen
                ? "synced_up_to = NULL, last_modified_frozen = ?"
                : "synced_up_to = COALESCE(?, synced_up_to)";
        List<Object> params = new ArrayList<>();
        // This first parameter binds the single placeholder of whichever assignment was chosen:
        // TRUE for the frozen flag, or the synced-up-to timestamp, which may be null.
        params.add(lastModifiedFrozen ? Boolean.TRUE : timestamp(syncedUpTo));
        // COALESCE keeps the stored last_full_sync_at when null is passed. For example, passing
        // syncedUpTo = T and lastFullSyncAt = null moves synced_up_to to T and leaves the last
        // full sync time unchanged.
        params.add(timestamp(lastFullSyncAt));
        params.add(connectionId);
        params.add(environmentId);
        params.add(Timestamp.from(expectedUpdatedAt));
        int updated = jdbcTemplate.update(
                "UPDATE " + tableName + " SET " + syncedUpToAssignment
                        + ", last_full_sync_at = COALESCE(?, last_full_sync_at) "
                        + "WHERE id = ? AND environment_id = ? AND updated_at = ?",
                params.toArray());
        return updated > 0;
    }

    /**
     * Unlike markSynced this has no updated_at guard and returns nothing, so it clears the sync
     * position whether or not the row changed or exists.
     */
    @Override
    public void clearSyncedUpTo(String environmentId, String connectionId) {
        jdbcTemplate.update(
                "UPDATE " + tableName + " SET synced_up_to = NULL WHERE id = ? AND environment_id = ?",
                connectionId,
                environmentId);
    }

    /**
     * Returns null for null so optional instants can be bound as SQL NULL, while Timestamp.from
     * alone would throw on null.
     */
    private static @Nullable Timestamp timestamp(@Nullable Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    /**
     * id and environment together select at most one row here; findFirst turns the list into an
     * Optional that is empty when nothing matched.
     */
    @Override
    public Optional<ScimConnection> findById(String environmentId, String id) {
        return jdbcTemplate.query(
                        "SELECT " + COLUMNS + " FROM " + tableName + " WHERE id = ? AND environment_id = ?",
                        rowMapper(),
                        id,
                        environmentId)
                .stream()
                .findFirst();
    }

    /**
     * id breaks ties between equal names so the listing order is deterministic.
     */
    @Override
    public List<ScimConnection> findAll(String environmentId) {
        return jdbcTemplate.query(
                "SELECT " + COLUMNS + " FROM " + tableName + " WHERE environment_id = ? ORDER BY name, id",
                rowMapper(),
                environmentId);
    }

    /**
     * This query is not filtered by environment, so it returns scheduled connections from every
     * environment, ordered by id. The boolean is bound as a parameter rather than written as a
     * literal.
     */
    @Override
    public List<ScimConnection> findScheduled() {
        // Only enabled connections that carry a cron are scheduled.
        return jdbcTemplate.query(
                "SELECT " + COLUMNS + " FROM " + tableName + " WHERE enabled = ? AND cron IS NOT NULL ORDER BY id",
                rowMapper(),
                true);
    }

    /**
     * Returns true only when a row with this id existed in the given environment.
     */
    @Override
    public boolean deleteById(String environmentId, String id) {
        return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?", id, environmentId)
                > 0;
    }

    private RowMapper<ScimConnection> rowMapper() {
        // created_at and updated_at are read without null checks, so a NULL there fails the
        // mapping. getInt and getBoolean follow JDBC and yield 0 and false for SQL NULL. The
        // nullable timestamps go through instant.
        return (rs, rowNum) -> new ScimConnection(
                rs.getString("id"),
                rs.getString("name"),
                rs.getString("slug"),
                rs.getString("base_url"),
                ScimAuthType.parseOrBearer(rs.getString("auth_type")),
                rs.getString("auth_principal"),
                rs.getString("auth_value_prefix"),
                rs.getString("token_endpoint"),
                rs.getString("token_scope"),
                rs.getString("encrypted_token"),
                rs.getString("identifier_attribute_path"),
                ScimSyncScope.parseOrBoth(rs.getString("scope")),
                rs.getString("cron"),
                rs.getBoolean("enabled"),
                rs.getBoolean("deactivate_absent"),
                rs.getInt("sync_limit"),
                rs.getString("environment_id"),
                rs.getTimestamp("created_at").toInstant(),
                rs.getTimestamp("updated_at").toInstant(),
                instant(rs, "synced_up_to"),
                instant(rs, "last_full_sync_at"),
                rs.getBoolean("last_modified_frozen"),
                readDiscovery(rs),
                ScimPaginationMode.parseOrIndex(rs.getString("pagination_mode")),
                readMapping(rs.getString("attribute_mapping")));
    }

    /**
     * Wraps getTimestamp so a SQL NULL becomes a null Instant instead of failing in toInstant.
     */
    private static @Nullable Instant instant(ResultSet rs, String column) throws SQLException {
        Timestamp value = rs.getTimestamp(column);
        return value == null ? null : value.toInstant();
    }

    /**
     * Uses the same updated_at guard as markSynced and writes only the five discovery columns. It
     * returns false when the row was saved or deleted since the caller read it.
     */
    @Override
    public boolean recordDiscovery(
            String environmentId, String connectionId, Instant expectedUpdatedAt, ScimProviderDiscovery discovery) {
        DiscoveryColumns columns = DiscoveryColumns.of(discovery);
        int updated = jdbcTemplate.update(
                "UPDATE " + tableName + " SET discovery_config = ?, discovery_discovered_at = ?, "
                        + "discovery_attempted_at = ?, discovery_outcome = ?, discovery_detail = ? "
                        + "WHERE id = ? AND environment_id = ? AND updated_at = ?",
                columns.json(),
                columns.discoveredAt(),
                columns.attemptedAt(),
                columns.outcome(),
                columns.detail(),
                connectionId,
                environmentId,
                Timestamp.from(expectedUpdatedAt));
        return updated > 0;
    }

    /** A discovery flattened to the columns it is persisted under; all null when absent. */
    private record DiscoveryColumns(
            @Nullable String json,
            @Nullable Timestamp discoveredAt,
            @Nullable Timestamp attemptedAt,
            @Nullable String outcome,
            @Nullable String detail) {

        /**
         * A null discovery clears all five columns. Otherwise attemptedAt is required, since
         * Timestamp.from rejects null, while a null config or discoveredAt leaves only that column
         * empty.
         */
        static DiscoveryColumns of(@Nullable ScimProviderDiscovery discovery) {
            if (discovery == null) {
                return new DiscoveryColumns(null, null, null, null, null);
            }
            return new DiscoveryColumns(
                    discovery.config() == null
                            ? null
                            : write(ProviderConfigJson.of(discovery.config())),
                    timestamp(discovery.discoveredAt()),
                    Timestamp.from(discovery.attemptedAt()),
                    discovery.outcome().name(),
                    discovery.detail());
        }
    }

    /** The discovery recorded on a row, or null when discovery has not run on it yet. */
    private static @Nullable ScimProviderDiscovery readDiscovery(ResultSet rs) throws SQLException {
        // A null discovery_attempted_at is the marker for no discovery. This holds because
        // DiscoveryColumns leaves that column null only when the discovery itself is null.
        Instant attemptedAt = instant(rs, "discovery_attempted_at");
        if (attemptedAt == null) {
            return null;
        }
        // A null or blank JSON value means the discovery ran without a provider config. Only
        // non-blank text is parsed.
        String json = rs.getString("discovery_config");
        return new ScimProviderDiscovery(
                json == null || json.isBlank() ? null : read(json).toDomain(),
                instant(rs, "discovery_discovered_at"),
                attemptedAt,
                ScimDiscoveryOutcome.parseOrFailed(rs.getString("discovery_outcome")),
                rs.getString("discovery_detail"));
    }

    // The domain types are stored through the private JSON records below that mirror them.
    private static String write(ProviderConfigJson value) {
        // Jackson's checked exceptions are wrapped in IllegalStateException, so a serialisation
        // failure surfaces as an unchecked error from save.
        try {
            return AuthzJdbc.JSON.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to serialise a connection's discovery", e);
        }
    }

    /**
     * A stored value that cannot be parsed makes the whole row mapping fail with
     * IllegalStateException, so the read method that hit it throws rather than returning the row.
     */
    private static ProviderConfigJson read(String json) {
        try {
            return AuthzJdbc.JSON.readValue(json, ProviderConfigJson.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read a connection's discovery", e);
        }
    }

    /** {@code attribute_mapping} is null for the default mapping. */
    private static @Nullable String writeMapping(ScimAttributeMapping mapping) {
        // The default mapping is written as NULL and readMapping turns NULL or blank back into
        // DEFAULT. A default mapping therefore round-trips without ever being serialised.
        if (mapping.equals(ScimAttributeMapping.DEFAULT)) {
            return null;
        }
        try {
            return AuthzJdbc.JSON.writeValueAsString(
                    new MappingJson(KindJson.of(mapping.users()), KindJson.of(mapping.groups())));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to serialise a connection's attribute mapping", e);
        }
    }

    private static ScimAttributeMapping readMapping(@Nullable String json) {
        // Rows whose attribute_mapping was never set read as the default mapping.
        if (json == null || json.isBlank()) {
            return ScimAttributeMapping.DEFAULT;
        }
        try {
            MappingJson mapping = AuthzJdbc.JSON.readValue(json, MappingJson.class);
            return new ScimAttributeMapping(KindJson.toDomain(mapping.users()), KindJson.toDomain(mapping.groups()));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read a connection's attribute mapping", e);
        }
    }

    /**
     * ignoreUnknown lets rows whose JSON holds fields these records do not declare still be read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record ProviderConfigJson(
            List<AuthenticationSchemeJson> authenticationSchemes,
            boolean filterSupported,
            long filterMaxResults,
            PaginationJson pagination) {

        /**
         * Enums are stored by name(), and a missing default pagination method is stored as null
         * rather than as a name.
         */
        static ProviderConfigJson of(ScimProviderConfig config) {
            ScimPaginationCapabilities pagination = config.pagination();
            return new ProviderConfigJson(
                    config.authenticationSchemes().stream()
                            .map(s -> new AuthenticationSchemeJson(s.type(), s.name(), s.primary()))
                            .toList(),
                    config.filterSupported(),
                    config.filterMaxResults(),
                    new PaginationJson(
                            pagination.cursor().name(),
                            pagination.index().name(),
                            pagination.defaultMethod() == null
                                    ? null
                                    : pagination.defaultMethod().name(),
                            pagination.defaultPageSize(),
                            pagination.maxPageSize(),
                            pagination.cursorTimeoutSeconds()));
        }

        /**
         * Fills gaps for JSON that lacks fields. Missing authentication schemes become an empty
         * list and missing pagination becomes ScimPaginationCapabilities.UNKNOWN. Support values
         * and the method name are parsed through their parse helpers.
         */
        ScimProviderConfig toDomain() {
            return new ScimProviderConfig(
                    authenticationSchemes == null
                            ? List.of()
                            : authenticationSchemes.stream()
                                    .map(s -> new ScimProviderConfig.AuthenticationScheme(s.type(), s.name(), s.primary()))
                                    .toList(),
                    filterSupported,
                    filterMaxResults,
                    pagination == null
                            ? ScimPaginationCapabilities.UNKNOWN
                            : new ScimPaginationCapabilities(
                                    ScimPaginationCapabilities.Support.parseOrUnknown(pagination.cursor()),
                                    ScimPaginationCapabilities.Support.parseOrUnknown(pagination.index()),
                                    ScimPaginationMethod.parseOrNull(pagination.defaultMethod()),
                                    pagination.defaultPageSize(),
                                    pagination.maxPageSize(),
                                    pagination.cursorTimeoutSeconds()));
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record MappingJson(KindJson users, KindJson groups) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record KindJson(List<String> excludedDefaults, List<RuleJson> rules) {

        static KindJson of(ScimAttributeMapping.Kind kind) {
            // Sorted so the stored form is stable rather than Set iteration order.
            return new KindJson(
                    kind.excludedDefaults().stream().sorted().toList(),
                    kind.rules().stream().map(r -> new RuleJson(r.attribute(), r.path())).toList());
        }

        /**
         * A missing kind becomes Kind.EMPTY and missing lists become empty collections. Set.copyOf
         * collapses repeated excluded names, so ["a","a"] reads back as {a}.
         */
        static ScimAttributeMapping.Kind toDomain(@Nullable KindJson kind) {
            if (kind == null) {
                return ScimAttributeMapping.Kind.EMPTY;
            }
            return new ScimAttributeMapping.Kind(
                    kind.excludedDefaults() == null ? Set.of() : Set.copyOf(kind.excludedDefaults()),
                    kind.rules() == null
                            ? List.of()
                            : kind.rules().stream()
                                    .map(r -> new ScimAttributeMapping.Rule(r.attribute(), r.path()))
                                    .toList());
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RuleJson(String attribute, String path) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record AuthenticationSchemeJson(String type, String name, boolean primary) {}

    /**
     * The numeric settings are boxed Integers, so values absent from the provider config stay null
     * through storage instead of becoming 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record PaginationJson(
            String cursor,
            String index,
            String defaultMethod,
            Integer defaultPageSize,
            Integer maxPageSize,
            Integer cursorTimeoutSeconds) {}
}
