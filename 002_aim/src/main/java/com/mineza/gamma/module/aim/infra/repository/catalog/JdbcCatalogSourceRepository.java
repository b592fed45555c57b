/*
 * Stores catalog sources, each row holding scalar columns plus the source definition serialized as
 * JSON. On save, the definition is written to JSON once. Its "type" property is copied to
 * definition_type, and for an ApimApiSourceDef its api id is copied to apim_api_id, so lookups can
 * filter without parsing JSON. The write runs in a transaction as an UPDATE by id, then an INSERT
 * when nothing changed. Reads map rows back in readRow, parsing the JSON into a SourceDefinition
 * with an ObjectMapper that ignores unknown properties.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcLike;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC {@link CatalogSourceRepository}. The polymorphic typed definition is stored as JSON column;
 * {@code definition_type} (its discriminator) and {@code apim_api_id} are denormalized for filtering
 * and lookups.
 */
public class JdbcCatalogSourceRepository implements CatalogSourceRepository {

    /**
     * Column list shared by the SELECTs; the INSERT in save lists its columns separately and must
     * stay consistent with it.
     */
    private static final String COLUMNS =
        "id, source_kind, definition_type, apim_api_id, environment_id, organization_id, "
            + "created_at, updated_at, definition";

    /**
     * findApimApiByApiId matches only rows whose stored definition_type equals this value.
     */
    private static final String APIM_API_TYPE = "apim-api";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final AimJdbcPaging paging;
    /**
     * Full table name, built from the table prefix.
     */
    private final String sources;
    // Unknown properties in stored definitions are ignored when reading.
    private final ObjectMapper objectMapper = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public JdbcCatalogSourceRepository(JdbcTemplate jdbcTemplate, TransactionTemplate transactionTemplate,
                                       AimJdbcPaging paging, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionTemplate = transactionTemplate;
        this.paging = paging;
        this.sources = tablePrefix + "aim_catalog_sources";
    }

    @Override
    public Optional<CatalogSource> findById(String environmentId, UUID id) {
        // With a null environmentId the source is matched by id alone. The filter text and the
        // argument array are built side by side so the placeholders line up.
        String filter = environmentId == null ? "" : " AND environment_id = ?";
        Object[] arguments = environmentId == null
            ? new Object[]{id.toString()}
            : new Object[]{id.toString(), environmentId};
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + sources + " WHERE id = ?" + filter,
            this::readRow, arguments).stream().findFirst();
    }

    @Override
    public Page<CatalogSource> findAll(String environmentId, String sourceKindPrefix, int pageNumber, int pageSize) {
        List<Object> arguments = new ArrayList<>();
        // "WHERE 1 = 1" lets each optional condition be appended with " AND " whether or not
        // another condition came before it.
        StringBuilder filter = new StringBuilder(" WHERE 1 = 1");
        if (environmentId != null) {
            filter.append(" AND environment_id = ?");
            arguments.add(environmentId);
        }
        if (sourceKindPrefix != null && !sourceKindPrefix.isBlank()) {
            // One trailing "*" is stripped, so "llm*" and "llm" both become the prefix "llm".
            String prefix = sourceKindPrefix.endsWith("*")
                ? sourceKindPrefix.substring(0, sourceKindPrefix.length() - 1) : sourceKindPrefix;
            filter.append(" AND source_kind LIKE ?").append(" ESCAPE '!'");
            arguments.add(AimJdbcLike.startsWith(prefix));
        }

        // A null COUNT result becomes a total of 0.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM " + sources + filter, Long.class, arguments.toArray());
        // pageNumber is 1-based: offset = (pageNumber - 1) * pageSize, so page 2 of size 10 skips
        // 10 rows.
        String listSql = "SELECT " + COLUMNS + " FROM " + sources + filter + " ORDER BY created_at DESC "
            + paging.clause(pageSize, (pageNumber - 1) * pageSize);
        List<CatalogSource> content = jdbcTemplate.query(listSql, this::readRow, arguments.toArray());
        return new Page<>(content, pageNumber, content.size(), total == null ? 0L : total);
    }

    @Override
    public Optional<CatalogSource> findBySourceKind(String environmentId, String sourceKind) {
        // A null sourceKind returns empty without running a query.
        if (sourceKind == null) {
            return Optional.empty();
        }
        // If several rows match, the first one the database returns is used, since no ORDER BY is
        // given.
        return queryOne(" WHERE environment_id = ? AND source_kind = ?", environmentId, sourceKind);
    }

    @Override
    public Optional<CatalogSource> findApimApiByApiId(String environmentId, String apiId) {
        if (apiId == null) {
            return Optional.empty();
        }
        return queryOne(" WHERE environment_id = ? AND definition_type = ? AND apim_api_id = ?",
            environmentId, APIM_API_TYPE, apiId);
    }

    @Override
    public List<String> environmentIdsBySourceKindPrefix(String sourceKindPrefix) {
        // Unlike findAll, this does not strip a trailing "*" and has no null or blank check. Each
        // environment id appears once, in no specified order.
        return jdbcTemplate.queryForList(
            "SELECT DISTINCT environment_id FROM " + sources + " WHERE source_kind LIKE ? ESCAPE '!'",
            String.class, AimJdbcLike.startsWith(sourceKindPrefix));
    }

    @Override
    public CatalogSource save(CatalogSource source) {
        return transactionTemplate.execute(status -> {
            // The definition is serialized once and the same JSON is used by both the UPDATE and
            // the INSERT.
            String definition = toJson(source.definition());
            // The UPDATE rewrites created_at as well, replacing it with the source's creationDate.
            int updated = jdbcTemplate.update(
                "UPDATE " + sources + " SET source_kind = ?, definition_type = ?, apim_api_id = ?, "
                    + "environment_id = ?, organization_id = ?, created_at = ?, updated_at = ?, definition = ? "
                    + "WHERE id = ?",
                source.sourceKind(), definitionType(source.definition()), apimApiId(source.definition()),
                source.environmentId(), source.organizationId(), timestamp(source.creationDate()),
                timestamp(source.updateDate()), definition, source.id().toString());
            // No row has this id, so the row is inserted with the same values.
            if (updated == 0) {
                jdbcTemplate.update(
                    "INSERT INTO " + sources + " (id, source_kind, definition_type, apim_api_id, environment_id, "
                        + "organization_id, created_at, updated_at, definition) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    source.id().toString(), source.sourceKind(), definitionType(source.definition()),
                    apimApiId(source.definition()), source.environmentId(), source.organizationId(),
                    timestamp(source.creationDate()), timestamp(source.updateDate()), definition);
            }
            // Returns the instance that was passed in.
            return source;
        });
    }

    @Override
    public boolean deleteById(UUID id) {
        return jdbcTemplate.update("DELETE FROM " + sources + " WHERE id = ?", id.toString()) > 0;
    }

    private Optional<CatalogSource> queryOne(String filter, Object... arguments) {
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + sources + filter, this::readRow, arguments)
            .stream().findFirst();
    }

    /**
     * UUID.fromString throws on a malformed stored id. Null timestamps become null instants.
     */
    private CatalogSource readRow(ResultSet rs, int rowNum) throws SQLException {
        return new CatalogSource(
            UUID.fromString(rs.getString("id")),
            rs.getString("source_kind"),
            rs.getString("environment_id"),
            rs.getString("organization_id"),
            instant(rs.getTimestamp("created_at")),
            instant(rs.getTimestamp("updated_at")),
            fromJson(rs.getString("definition")));
    }

    /**
     * Wire discriminator, read from the definition's own {@code type} JSON property.
     */
    private String definitionType(SourceDefinition definition) {
        // The definition is serialized to a tree and its top-level "type" is read; a definition
        // that serializes to {"type":"x", ...} yields "x". When the property is missing, the save
        // fails before any SQL runs.
        JsonNode type = objectMapper.valueToTree(definition).get("type");
        if (type == null) {
            throw new IllegalArgumentException(
                "Source definition " + definition.getClass().getSimpleName() + " has no type discriminator");
        }
        return type.asText();
    }

    private static @Nullable String apimApiId(SourceDefinition definition) {
        // Returns null for any definition that is not an ApimApiSourceDef, which leaves
        // apim_api_id empty.
        return definition instanceof ApimApiSourceDef apimApi ? apimApi.apiId() : null;
    }

    private static @Nullable Timestamp timestamp(@Nullable Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    private static @Nullable Instant instant(@Nullable Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }

    private String toJson(SourceDefinition definition) {
        try {
            return objectMapper.writeValueAsString(definition);
        } catch (JsonProcessingException e) {
            // A write failure is reported as bad input (IllegalArgumentException); a read failure
            // in fromJson is reported as a state problem (IllegalStateException).
            throw new IllegalArgumentException("Unable to serialize a catalog source definition", e);
        }
    }

    private SourceDefinition fromJson(String json) {
        try {
            // The concrete definition subtype is resolved by Jackson from the stored JSON when it
            // reads it as SourceDefinition.
            return objectMapper.readValue(json, SourceDefinition.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to deserialize a catalog source definition", e);
        }
    }
}
