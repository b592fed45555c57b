/*
 * Stores each environment's edge configuration as one row in a table whose name comes from an
 * optional prefix, converting between the domain model and the document records through the shared
 * adapter. Reads turn a row into a document, parsing the proxy and shadow-AI columns from JSON,
 * and then into the model. Saves build the document with the current time, write it as
 * update-or-insert, and return the model made from that same document, so the result carries the
 * stamped time.
 */
package com.mineza.gamma.module.edge.infra.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;
import com.mineza.gamma.module.edge.infra.adapter.EdgeConfigurationDocumentAdapter;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.ProxyDocument;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.ShadowAiDocument;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * One row per environment; the proxy and shadow-AI sections are kept as JSON text, in the same
 * document form the Mongo backend stores.
 */
public class JdbcEdgeConfigurationRepository implements EdgeConfigurationRepository {

    public static final String TABLE_SUFFIX = "edge_configurations";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JdbcTemplate jdbcTemplate;
    private final String tableName;

    /**
     * Column names here must match the SELECT list in findByEnv; updated_at is read as a timestamp
     * and turned into an Instant.
     */
    private final RowMapper<EdgeConfigurationDocument> rowMapper = (rs, rowNum) ->
        new EdgeConfigurationDocument(
            rs.getString("env_id"),
            rs.getString("gateway_url"),
            rs.getString("reactor_url"),
            fromJson(rs.getString("proxy"), ProxyDocument.class),
            fromJson(rs.getString("shadow_ai"), ShadowAiDocument.class),
            rs.getTimestamp("updated_at").toInstant()
        );

    public JdbcEdgeConfigurationRepository(final JdbcTemplate jdbcTemplate, final String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        // A null prefix counts as empty: with prefix "gw_" the table is gw_edge_configurations,
        // and with null it is edge_configurations.
        this.tableName = (tablePrefix == null ? "" : tablePrefix) + TABLE_SUFFIX;
    }

    @Override
    public Optional<EdgeConfiguration> findByEnv(final String envId) {
        // The env id is a bound parameter; findFirst gives an empty Optional when the environment
        // has no row.
        return jdbcTemplate
            .query("SELECT env_id, gateway_url, reactor_url, proxy, shadow_ai, updated_at FROM " + tableName + " WHERE env_id = ?", rowMapper, envId)
            .stream()
            .findFirst()
            .map(EdgeConfigurationDocumentAdapter::toModel);
    }

    @Override
    public EdgeConfiguration save(final String envId, final EdgeConfiguration config) {
        final EdgeConfigurationDocument doc = EdgeConfigurationDocumentAdapter.toDocument(envId, config, Instant.now());
        final String proxy = toJson(doc.proxy());
        final String shadowAi = toJson(doc.shadowAi());
        final Timestamp updatedAt = Timestamp.from(doc.updatedAt());
        // Update first and insert only when no row matched: the first save of an environment
        // inserts, and later saves overwrite every column, updated_at included.
        final int updated = jdbcTemplate.update(
            "UPDATE " + tableName + " SET gateway_url = ?, reactor_url = ?, proxy = ?, shadow_ai = ?, updated_at = ? WHERE env_id = ?",
            doc.gatewayUrl(),
            doc.reactorUrl(),
            proxy,
            shadowAi,
            updatedAt,
            envId
        );
        if (updated == 0) {
            jdbcTemplate.update(
                "INSERT INTO " + tableName + " (env_id, gateway_url, reactor_url, proxy, shadow_ai, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
                envId,
                doc.gatewayUrl(),
                doc.reactorUrl(),
                proxy,
                shadowAi,
                updatedAt
            );
        }
        return EdgeConfigurationDocumentAdapter.toModel(doc);
    }

    /**
     * Write failures become unchecked, so save keeps the port's signature; fromJson does the same
     * on the read side with its own message.
     */
    private static String toJson(final Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to write the edge configuration", e);
        }
    }

    private static <T> T fromJson(final String json, final Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to read the stored edge configuration", e);
        }
    }
}
