/*
 * Persists gamma-side A2A proxy records in one relational table through JdbcTemplate with plain
 * SQL. Every query except the duplicate's insert target filters on environment_id as well as the
 * key, so rows of another environment act as absent. upstream_auth is kept as JSON text: toJson
 * writes it and rowMapper reads it back through fromJson. save and duplicate both write a row and
 * then re-read it with findById, so the returned record is built the same way as any lookup.
 */
package com.mineza.gamma.module.aim.infra.repository.a2a;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC implementation of the gamma A2A-proxy repository: raw SQL against the prefixed
 * {@code aim_a2a_proxies} table. Columns are listed explicitly in every INSERT and SELECT.
 */
public class JdbcA2aProxyRepository implements GammaA2aProxyRepository {

    /**
     * Shared by the SELECT statements; rowMapper reads columns by name, so this list must include
     * each column it reads.
     */
    private static final String COLUMNS =
        "id, entity_id, name, description, context_path, target_url, upstream_auth, " +
        "environment_id, organization_id, created_by_user_id, created_at";

    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;
    private final String tableName;

    public JdbcA2aProxyRepository(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
        // For example, a prefix of "gw_" gives the table "gw_aim_a2a_proxies", which is
        // concatenated into every statement.
        this.tableName = tablePrefix + "aim_a2a_proxies";
    }

    @Override
    public A2aProxyGammaRecord save(
        CreateA2aProxyCommand command,
        String apiId,
        String entityId,
        String environmentId,
        String organizationId,
        String userId,
        Instant now
    ) {
        // The eleven placeholders are bound in column order, and a null upstream auth stays SQL
        // NULL rather than JSON text.
        jdbcTemplate.update(
            "INSERT INTO " +
                tableName +
                " (id, entity_id, name, description, context_path, target_url, upstream_auth, " +
                "environment_id, organization_id, created_by_user_id, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            apiId,
            entityId,
            command.name(),
            command.description(),
            command.contextPath(),
            command.targetUrl(),
            toJson(command.upstreamAuth()),
            environmentId,
            organizationId,
            userId,
            Timestamp.from(now)
        );
        // Re-reads the row so the returned record comes from rowMapper; orElseThrow throws if the
        // row cannot be found in this environment.
        return findById(apiId, environmentId).orElseThrow();
    }

    @Override
    public Optional<A2aProxyGammaRecord> findById(String id, String environmentId) {
        var result = jdbcTemplate.query(
            "SELECT " + COLUMNS + " FROM " + tableName + " WHERE id = ? AND environment_id = ?",
            rowMapper(),
            id,
            environmentId
        );
        // The query returns a list, and findFirst gives empty when no row matches the id within
        // the environment.
        return result.stream().findFirst();
    }

    @Override
    public List<A2aProxyGammaRecord> findByIds(Collection<String> ids, String environmentId) {
        // An empty collection returns early because "IN ()" with no placeholders is not valid SQL.
        if (ids.isEmpty()) {
            return List.of();
        }
        // For three ids this builds "?, ?, ?".
        String placeholders = String.join(", ", Collections.nCopies(ids.size(), "?"));
        // environmentId goes first because its placeholder comes before the IN list; ids a and b
        // give the arguments environmentId, a, b.
        Object[] arguments = Stream
            .concat(Stream.of(environmentId), ids.stream())
            .toArray();
        return jdbcTemplate.query(
            "SELECT " + COLUMNS + " FROM " + tableName + " WHERE environment_id = ? AND id IN (" + placeholders + ")",
            rowMapper(),
            arguments
        );
    }

    @Override
    public void deleteById(String id, String environmentId) {
        // Deleting an id that does not exist in this environment changes no rows and raises
        // nothing.
        jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?", id, environmentId);
    }

    @Override
    public boolean existsByEntityId(String entityId, String environmentId) {
        // COUNT always yields one row; the null check only guards the boxed Integer, and any count
        // above zero means the entity id is taken in this environment.
        Integer count = jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM " + tableName + " WHERE environment_id = ? AND entity_id = ?",
            Integer.class,
            environmentId,
            entityId
        );
        return count != null && count > 0;
    }

    @Override
    public A2aProxyGammaRecord duplicate(
        String sourceApiId,
        String newApiId,
        String newEntityId,
        String newContextPath,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId,
        Instant now
    ) {
        int inserted;
        try {
            // INSERT ... SELECT copies name, description, target URL, upstream auth and
            // environment from the source row in one statement, while the new id, entity id,
            // context path, organization, owner and creation time come from the parameters.
            inserted = jdbcTemplate.update(
                "INSERT INTO " +
                    tableName +
                    " (id, entity_id, name, description, context_path, target_url, upstream_auth, " +
                    "environment_id, organization_id, created_by_user_id, created_at) " +
                    "SELECT ?, ?, name, description, ?, target_url, upstream_auth, " +
                    "environment_id, ?, ?, ? FROM " +
                    tableName +
                    " WHERE id = ? AND environment_id = ?",
                newApiId,
                newEntityId,
                newContextPath,
                organizationId,
                primaryOwnerUserId,
                Timestamp.from(now),
                sourceApiId,
                environmentId
            );
        } catch (DuplicateKeyException e) {
            // Any unique-key violation during the copy is reported against the new id.
            throw new A2aProxyAlreadyExistsException(newApiId);
        }
        // Zero inserted rows means the SELECT found no source with that id in the environment.
        if (inserted == 0) {
            throw new A2aProxyNotFoundException(sourceApiId);
        }
        // Re-reads the copy so the result reflects the stored row.
        return findById(newApiId, environmentId).orElseThrow();
    }

    @Override
    public void updateConnection(String id, String targetUrl, @Nullable Map<String, Object> upstreamAuth, String environmentId) {
        // A null upstream auth clears the column, and an id missing from the environment updates
        // nothing without error.
        jdbcTemplate.update(
            "UPDATE " + tableName + " SET target_url = ?, upstream_auth = ? WHERE id = ? AND environment_id = ?",
            targetUrl,
            toJson(upstreamAuth),
            id,
            environmentId
        );
    }

    @Override
    public void updateFromImport(
        String id,
        String name,
        @Nullable String description,
        String contextPath,
        String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        String environmentId
    ) {
        // Overwrites the five imported fields only; entity id, organization, creator and creation
        // time stay as stored.
        jdbcTemplate.update(
            "UPDATE " +
                tableName +
                " SET name = ?, description = ?, context_path = ?, target_url = ?, upstream_auth = ? " +
                "WHERE id = ? AND environment_id = ?",
            name,
            description,
            contextPath,
            targetUrl,
            toJson(upstreamAuth),
            id,
            environmentId
        );
    }

    /**
     * Builds one record per row, and upstream_auth is turned back into a map by fromJson.
     */
    private RowMapper<A2aProxyGammaRecord> rowMapper() {
        return (rs, rowNum) ->
            new A2aProxyGammaRecord(
                rs.getString("id"),
                rs.getString("entity_id"),
                rs.getString("name"),
                rs.getString("description"),
                rs.getString("context_path"),
                rs.getString("target_url"),
                fromJson(rs.getString("upstream_auth")),
                rs.getString("environment_id"),
                rs.getString("organization_id"),
                rs.getString("created_by_user_id"),
                rs.getTimestamp("created_at").toInstant()
            );
    }

    /**
     * Null maps to SQL NULL rather than the JSON text "null", so fromJson gives null back on read.
     */
    private @Nullable String toJson(@Nullable Map<String, Object> upstreamAuth) {
        if (upstreamAuth == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(upstreamAuth);
        } catch (JsonProcessingException e) {
            // Serialization failure becomes an unchecked exception, so save and the update methods
            // declare no checked exception.
            throw new IllegalArgumentException("Unable to serialize upstream auth", e);
        }
    }

    private @Nullable Map<String, Object> fromJson(@Nullable String upstreamAuth) {
        if (upstreamAuth == null) {
            return null;
        }
        try {
            // The TypeReference keeps the generic map type for Jackson, which reads nested JSON
            // objects back as maps.
            return objectMapper.readValue(upstreamAuth, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            // Thrown inside rowMapper, this fails the whole query that is reading the row.
            throw new IllegalStateException("Unable to deserialize upstream auth", e);
        }
    }
}
