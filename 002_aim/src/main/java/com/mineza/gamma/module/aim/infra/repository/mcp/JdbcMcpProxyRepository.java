/*
 * Persists MCP proxy definitions in one prefixed table through Spring's JdbcTemplate, turning
 * create commands into rows and rows back into McpProxyGammaRecord values. Structured fields
 * (protocol version sets, upstream auth, studio backends and the AM provision snapshot) are stored
 * as JSON text through the shared ObjectMapper. The legacy protocol_version column is set to the
 * highest version of the relevant set whenever versions are written. Creation and duplication
 * write first and then read the row back through findById, so callers get the stored form. Every
 * read, update and delete is scoped by the environment id as well as the row key.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaFilter;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyRestoredIntent;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.mcp.jdbc.McpProxyJdbcJson;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.McpUpstreamAuthConnectorMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC store for MCP proxy definitions in the {@code aim_mcp_proxies} table
 * (prefixed with the configured table prefix).
 */
public class JdbcMcpProxyRepository implements GammaMcpProxyRepository {

  /**
   * Column order shared by the INSERT in insert and the INSERT ... SELECT in duplicate, whose
   * placeholders and select list are positional, so any change here must be mirrored in both;
   * rowMapper reads by name and does not depend on this order.
   */
  private static final String COLUMNS =
    "id, entity_id, name, description, context_path, mode, server_url, " +
    "protocol_version, supported_protocol_versions, endpoint_protocol_versions, " +
    "upstream_auth, specification, backends, am_provision, " +
    "environment_id, organization_id, created_by_user_id, created_at, updated_at";

  /**
   * Maximum ids bound in a single {@code IN (…)} read query.
   */
  private static final int MAX_IDS_PER_QUERY = 1_000;

  /**
   * Shared Spring template; each method issues its own statements, and nothing here opens a
   * transaction.
   */
  private final JdbcTemplate jdbcTemplate;
  /**
   * Mapper used by write and read for every JSON column.
   */
  private final ObjectMapper objectMapper;
  /**
   * Computed once from the prefix and concatenated into each SQL string rather than bound as a
   * parameter; a prefix of "t_" gives "t_aim_mcp_proxies".
   */
  private final String tableName;

  public JdbcMcpProxyRepository(final JdbcTemplate jdbcTemplate, final ObjectMapper objectMapper, final String tablePrefix) {
    this.jdbcTemplate = jdbcTemplate;
    this.objectMapper = objectMapper;
    this.tableName = tablePrefix + "aim_mcp_proxies";
  }

  @Override
  public McpProxyGammaRecord save(
    final CreateMcpProxyCommand command,
    final String id,
    final String environmentId,
    final String organizationId,
    final String createdByUserId,
    final Instant createdAt,
    final @Nullable McpAmProvisionSnapshot amProvisionSnapshot
  ) {
    // Non-studio proxies store both entrypoint and endpoint version sets, a single server URL and
    // upstream auth, with no specification or backends.
    insert(
      id,
      command.entityId(),
      command.name(),
      command.description(),
      command.contextPath(),
      command.mode().name(),
      command.serverUrl(),
      // The legacy column holds the highest endpoint version.
      McpStudioProtocolVersions.highest(command.endpointProtocolVersions()).value(),
      supportedProtocolVersionsJson(command.entrypointProtocolVersions()),
      supportedProtocolVersionsJson(command.endpointProtocolVersions()),
      toJson(command.upstreamAuth()),
      null,
      null,
      amProvisionJson(amProvisionSnapshot),
      environmentId,
      organizationId,
      createdByUserId,
      createdAt
    );
    // Reads the row back so the result carries decoded JSON and derived version sets; orElseThrow
    // raises NoSuchElementException if the insert matched no visible row.
    return findById(id, environmentId).orElseThrow();
  }

  @Override
  public McpProxyGammaRecord saveStudio(
    final CreateMcpStudioCommand command,
    final @Nullable String enrichedSpecJson,
    final String id,
    final String environmentId,
    final String organizationId,
    final String createdByUserId,
    final Instant createdAt,
    final @Nullable McpAmProvisionSnapshot amProvisionSnapshot
  ) {
    // One set feeds both the legacy column and supported_protocol_versions.
    final Set<McpProtocolVersion> supportedProtocolVersions = command.supportedProtocolVersions();
    // The enriched specification is stored verbatim, as given by the caller, in the specification
    // column.
    insert(
      id,
      command.entityId(),
      command.name(),
      command.description(),
      command.contextPath(),
      McpProxyMode.STUDIO.name(),
      // Studio mode has no single upstream: the backend list carries the URLs and auth.
      null,
      // The legacy column holds the highest supported version.
      McpStudioProtocolVersions.highest(supportedProtocolVersions).value(),
      supportedProtocolVersionsJson(supportedProtocolVersions),
      // Studio mode stores no endpoint versions.
      null,
      null,
      enrichedSpecJson,
      backendsJson(command.backends()),
      amProvisionJson(amProvisionSnapshot),
      environmentId,
      organizationId,
      createdByUserId,
      createdAt
    );
    // Same read-back as save, so studio records come out through the same rowMapper path.
    return findById(id, environmentId).orElseThrow();
  }

  @Override
  public Optional<McpProxyGammaRecord> findById(final String id, final String environmentId) {
    // An id and environment pair is expected to match at most one row; if several matched, only
    // the first returned by the database is kept.
    return jdbcTemplate.query(
      "SELECT " + COLUMNS + " FROM " + tableName + " WHERE id = ? AND environment_id = ?",
      rowMapper(),
      id,
      environmentId
    ).stream().findFirst();
  }

  @Override
  public List<McpProxyGammaRecord> findByEntityId(final String entityId, final String environmentId) {
    // Unlike findById this returns every match, so an entity with no proxy yields an empty list.
    return jdbcTemplate.query(
      "SELECT " + COLUMNS + " FROM " + tableName + " WHERE entity_id = ? AND environment_id = ?",
      rowMapper(),
      entityId,
      environmentId
    );
  }

  @Override
  public List<McpProxyGammaRecord> findByIds(
    final Collection<String> ids,
    final String environmentId
  ) {
    // Duplicate ids are collapsed before querying; result order follows chunk order, and within a
    // chunk it is whatever the database returns, since there is no ORDER BY.
    return byChunks(
      ids,
      chunk -> {
        // One placeholder per id in this chunk, so three ids give "?, ?, ?".
        final String inClause = String.join(", ", Collections.nCopies(chunk.size(), "?"));
        // The environment id goes first because its placeholder precedes the IN list in the SQL.
        final Object[] params = Stream.concat(Stream.of(environmentId), chunk.stream()).toArray();
        return jdbcTemplate.query(
          "SELECT " + COLUMNS + " FROM " + tableName +
          " WHERE environment_id = ? AND id IN (" + inClause + ")",
          rowMapper(),
          params
        );
      }
    );
  }

  @Override
  public List<String> findIdsByGammaFilter(
    final String environmentId,
    final McpProxyGammaFilter gammaFilter,
    final @Nullable Set<String> apiIds
  ) {
    // The query is built in steps so the optional mode condition and the id chunks share one base
    // statement and parameter list.
    final StringBuilder base = new StringBuilder("SELECT id FROM ").append(tableName)
      .append(" WHERE environment_id = ?");
    // Parameters are kept in placeholder order: environment, then mode if present; chunk ids are
    // appended per query.
    final List<Object> baseParams = new ArrayList<>();
    baseParams.add(environmentId);
    // A null mode in the filter means every mode is accepted.
    if (gammaFilter.mode() != null) {
      base.append(" AND mode = ?");
      baseParams.add(gammaFilter.mode().name());
    }
    // No id restriction: a single query without an id filter.
    if (apiIds == null) {
      return jdbcTemplate.queryForList(base.toString(), String.class, baseParams.toArray());
    }
    // A non-null but empty set reaches byChunks and returns an empty list without querying, which
    // differs from a null set, where every proxy is matched.
    return byChunks(
      apiIds,
      chunk -> {
        final String inClause = String.join(", ", Collections.nCopies(chunk.size(), "?"));
        final Object[] params = Stream.concat(baseParams.stream(), chunk.stream()).toArray();
        // Each chunk reuses the base text and parameters; for example, mode set and 1,500 ids give
        // two queries with 1,002 and 502 bound values.
        return jdbcTemplate.queryForList(base + " AND id IN (" + inClause + ")", String.class, params);
      }
    );
  }

  @Override
  public void updateFromImport(
    final String id,
    final String name,
    final @Nullable String description,
    final String contextPath,
    final @Nullable String serverUrl,
    final @Nullable Map<String, Object> upstreamAuth,
    final String environmentId
  ) {
    // A null server URL means a metadata-only update: server_url and upstream_auth are left untouched.
    final StringBuilder sql = new StringBuilder(
      "UPDATE " + tableName + " SET name = ?, description = ?, context_path = ?, updated_at = ?"
    );
    // List.of rejects null, so name must be non-null here; description and later values are added
    // with add and may be null.
    final List<Object> params = new ArrayList<>(List.of(name));
    params.add(description);
    params.add(contextPath);
    // updated_at is taken from the current clock, not from a caller-supplied instant.
    params.add(Timestamp.from(Instant.now()));
    // Only a non-null URL rewrites the connection; in that case a null upstreamAuth clears the
    // stored auth to NULL.
    if (serverUrl != null) {
      sql.append(", server_url = ?, upstream_auth = ?");
      params.add(serverUrl);
      params.add(toJson(upstreamAuth));
    }
    // The id and environment placeholders come last, so they are appended after any optional SET
    // values.
    sql.append(" WHERE id = ? AND environment_id = ?");
    params.add(id);
    params.add(environmentId);
    // The affected row count is ignored, so updating a missing id raises nothing here, unlike the
    // methods that go through update.
    jdbcTemplate.update(sql.toString(), params.toArray());
  }

  @Override
  public boolean existsByEntityId(final String entityId, final String environmentId) {
    // COUNT(*) returns one row, so queryForObject does not fail on zero matches.
    final Integer count = jdbcTemplate.queryForObject(
      "SELECT COUNT(*) FROM " + tableName + " WHERE entity_id = ? AND environment_id = ?",
      Integer.class,
      entityId,
      environmentId
    );
    // Any positive count means true, including when several rows share the entity id.
    return count != null && count > 0;
  }

  @Override
  public McpProxyGammaRecord duplicate(
    final String sourceId,
    final String targetId,
    final String targetEntityId,
    final String targetContextPath,
    final String environmentId,
    final String organizationId,
    final String primaryOwnerUserId,
    final Instant now
  ) {
    // Assigned inside the try so the key-collision case can be told apart from the no-source case
    // below.
    final int copied;
    try {
      // One statement: copies the source row (specification, backends, upstream_auth
      // included) under the new identity, with am_provision reset to null and the
      // given organization and audit columns.
      copied = jdbcTemplate.update(
        "INSERT INTO " + tableName + " (" + COLUMNS + ") " +
        "SELECT ?, ?, name, description, ?, mode, server_url, protocol_version, " +
        "supported_protocol_versions, endpoint_protocol_versions, upstream_auth, " +
        "specification, backends, NULL, environment_id, ?, ?, ?, ? " +
        "FROM " + tableName + " WHERE id = ? AND environment_id = ?",
        targetId,
        targetEntityId,
        targetContextPath,
        organizationId,
        primaryOwnerUserId,
        Timestamp.from(now),
        Timestamp.from(now),
        sourceId,
        environmentId
      );
    } catch (final DuplicateKeyException keyCollision) {
      // Any duplicate key from the insert, whether on the target id or another unique column, is
      // reported as the target id already existing.
      throw new McpProxyAlreadyExistsException(targetId);
    }
    // INSERT ... SELECT inserts nothing when the WHERE clause matches no row, so zero affected
    // rows means the source is absent in this environment.
    if (copied == 0) {
      // No source row matched the id + environment pair.
      throw new McpProxyNotFoundException(sourceId);
    }
    // The copy keeps the source's environment_id, so it can be read back with the same
    // environment.
    return findById(targetId, environmentId).orElseThrow();
  }

  @Override
  public void updateConnection(
    final String id,
    final String serverUrl,
    final @Nullable Map<String, Object> upstreamAuth,
    final String environmentId
  ) {
    // The first id only feeds the not-found message; the remaining arguments bind the five
    // placeholders in order. A null upstreamAuth writes NULL.
    update(
      "UPDATE " + tableName + " SET server_url = ?, upstream_auth = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
      id, serverUrl, toJson(upstreamAuth), Timestamp.from(Instant.now()), id, environmentId
    );
  }

  @Override
  public void updateEntrypoints(final String id, final String contextPath, final String environmentId) {
    // Only the context path and timestamp change; a zero-row update throws
    // McpProxyNotFoundException through update.
    update(
      "UPDATE " + tableName + " SET context_path = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
      id, contextPath, Timestamp.from(Instant.now()), id, environmentId
    );
  }

  @Override
  public void updateGeneral(final String id, final String name, final @Nullable String description, final String environmentId) {
    // A null description clears the stored one.
    update(
      "UPDATE " + tableName + " SET name = ?, description = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
      id, name, description, Timestamp.from(Instant.now()), id, environmentId
    );
  }

  @Override
  public List<String> findStudioIdsUsingCatalogSource(final UUID sourceId, final String environmentId) {
    // The catalog-source id is a UUID (hex + dashes): it cannot contain LIKE wildcards,
    // so a LIKE over the serialized backends column is a sound pre-filter.
    return jdbcTemplate.queryForList(
      "SELECT id FROM " + tableName +
      " WHERE environment_id = ? AND mode = ? AND backends LIKE ? ORDER BY id",
      String.class,
      environmentId,
      McpProxyMode.STUDIO.name(),
      "%" + sourceId + "%"
    );
  }

  @Override
  public void updateStudioSpecification(
    final String id,
    final String specificationJson,
    final List<? extends McpStudioBackend> backends,
    final String environmentId,
    final Instant now
  ) {
    // Specification and backends are written together in one statement, so they change as a pair;
    // the caller's instant becomes updated_at.
    update(
      "UPDATE " + tableName + " SET specification = ?, backends = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
      id, specificationJson, backendsJson(backends), Timestamp.from(now), id, environmentId
    );
  }

  @Override
  public void updateProtocolVersions(
    final String id,
    final Set<McpProtocolVersion> entrypointVersions,
    final @Nullable Set<McpProtocolVersion> endpointVersions,
    final String environmentId
  ) {
    // The legacy protocol_version column takes the highest endpoint version, or the highest
    // entrypoint version when no endpoint set is given. A null endpoint set leaves
    // endpoint_protocol_versions untouched.
    final McpProtocolVersion legacyVersion = McpStudioProtocolVersions.highest(
      endpointVersions != null ? endpointVersions : entrypointVersions
    );
    // Two statements exist because a null endpoint set must leave endpoint_protocol_versions out
    // of the SET list entirely, rather than writing NULL to it.
    if (endpointVersions == null) {
      update(
        "UPDATE " + tableName + " SET supported_protocol_versions = ?, protocol_version = ?," +
        " updated_at = ? WHERE id = ? AND environment_id = ?",
        id, supportedProtocolVersionsJson(entrypointVersions), legacyVersion.value(),
        Timestamp.from(Instant.now()), id, environmentId
      );
    } else {
      // With both sets given, the legacy column follows the endpoint set, not the entrypoint set.
      update(
        "UPDATE " + tableName + " SET supported_protocol_versions = ?,"
          + " endpoint_protocol_versions = ?, protocol_version = ?, updated_at = ?"
          + " WHERE id = ? AND environment_id = ?",
        id, supportedProtocolVersionsJson(entrypointVersions), supportedProtocolVersionsJson(endpointVersions),
        legacyVersion.value(), Timestamp.from(Instant.now()), id, environmentId
      );
    }
  }

  @Override
  public void updateFromRollback(
    final String id,
    final McpProxyRestoredIntent restored,
    final String environmentId
  ) {
    // The connection groups server URL, auth and endpoint versions, so they are restored together
    // or not at all.
    final McpProxyRestoredIntent.Connection connection = restored.connection();
    // A null connection leaves server_url, upstream_auth and endpoint_protocol_versions untouched.
    final McpProtocolVersion legacyVersion = McpStudioProtocolVersions.highest(
      connection != null ? connection.endpointVersions() : restored.entrypointVersions()
    );
    // Without a connection, only context path, entrypoint versions and the legacy column are
    // restored, and the legacy value comes from the entrypoint set.
    if (connection == null) {
      update(
        "UPDATE " + tableName + " SET context_path = ?, supported_protocol_versions = ?,"
          + " protocol_version = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
        id, restored.contextPath(), supportedProtocolVersionsJson(restored.entrypointVersions()),
        legacyVersion.value(), Timestamp.from(Instant.now()), id, environmentId
      );
      // Returns early so the full-connection update below never runs for this case.
      return;
    }
    // With a connection, all restored fields change in one statement; a null upstream auth map in
    // the connection clears the stored auth.
    update(
      "UPDATE " + tableName + " SET context_path = ?, server_url = ?, upstream_auth = ?,"
        + " supported_protocol_versions = ?, endpoint_protocol_versions = ?,"
        + " protocol_version = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
      id, restored.contextPath(), connection.serverUrl(), toJson(connection.upstreamAuth()),
      supportedProtocolVersionsJson(restored.entrypointVersions()),
      supportedProtocolVersionsJson(connection.endpointVersions()),
      legacyVersion.value(), Timestamp.from(Instant.now()), id, environmentId
    );
  }

  /**
   * @throws McpProxyNotFoundException when no row matched the id + environment pair.
   */
  private void update(final String sql, final String id, final Object... leading) {
    // Only the varargs are bound, so each caller's array must hold exactly the statement's
    // placeholder values in SQL order.
    if (jdbcTemplate.update(sql, leading) == 0) {
      throw new McpProxyNotFoundException(id);
    }
  }

  @Override
  public void deleteById(final String id, final String environmentId) {
    // The row count is ignored, so deleting an absent id is a silent no-op.
    jdbcTemplate.update(
      "DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?",
      id,
      environmentId
    );
  }

  @Override
  public List<StoredStudioBackend> findStudioBackends(final String id, final String environmentId) {
    // The row mapper decodes only the backends column; a missing row or empty column both end up
    // as an empty list.
    return jdbcTemplate.query(
      "SELECT backends FROM " + tableName + " WHERE id = ? AND environment_id = ?",
      (rs, rowNum) -> readBackends(rs.getString("backends")),
      id,
      environmentId
    )
      .stream()
      .findFirst()
      .orElse(List.of())
      .stream()
      .map(b ->
        new StoredStudioBackend(
          b.name(),
          UUID.fromString(b.catalogSourceId()),
          b.declaredRef(),
          b.upstreamAuth() == null
            ? null
            : McpUpstreamAuthConnectorMapper.fromConnectorMap(b.upstreamAuth())
        )
      )
      .toList();
  }

  /**
   * Returns an empty list when no specification contains the id text.
   */
  @Override
  public List<ReferencingProxy> findReferencingCatalogItem(final UUID itemId, final String environmentId) {
    // Substring LIKE of the item id over the serialized specification column.
    return jdbcTemplate.query(
      "SELECT id, name, context_path, updated_at FROM " + tableName +
      " WHERE environment_id = ? AND specification LIKE ? ORDER BY updated_at DESC, id ASC",
      (rs, rowNum) ->
        new ReferencingProxy(
          rs.getString("id"),
          rs.getString("name"),
          rs.getString("context_path"),
          rs.getTimestamp("updated_at").toInstant()
        ),
      environmentId,
      "%" + itemId + "%"
    );
  }

  /**
   * Shared by save and saveStudio so both write the same nineteen columns in COLUMNS order.
   */
  private void insert(
    final String id,
    final String entityId,
    final String name,
    final @Nullable String description,
    final String contextPath,
    final String mode,
    final @Nullable String serverUrl,
    final @Nullable String legacyProtocolVersion,
    final @Nullable String entrypointVersionsJson,
    final @Nullable String endpointVersionsJson,
    final @Nullable String upstreamAuthJson,
    final @Nullable String specificationJson,
    final @Nullable String studioBackendsJson,
    final @Nullable String amProvisionJson,
    final String environmentId,
    final String organizationId,
    final String createdByUserId,
    final Instant createdAt
  ) {
    // createdAt is bound twice, so a new row starts with updated_at equal to created_at.
    jdbcTemplate.update(
      "INSERT INTO " + tableName + " (" + COLUMNS + ")" +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      id,
      entityId,
      name,
      description,
      contextPath,
      mode,
      serverUrl,
      legacyProtocolVersion,
      entrypointVersionsJson,
      endpointVersionsJson,
      upstreamAuthJson,
      specificationJson,
      studioBackendsJson,
      amProvisionJson,
      environmentId,
      organizationId,
      createdByUserId,
      Timestamp.from(createdAt),
      Timestamp.from(createdAt)
    );
  }

  /**
   * Applies {@code query} to the distinct ids in chunks of at most {@link #MAX_IDS_PER_QUERY},
   * concatenating the results. An empty input short-circuits to an empty list.
   */
  private static <T> List<T> byChunks(
    final Collection<String> ids,
    final Function<List<String>, List<T>> query
  ) {
    // Returns before deduplication so an empty input never issues a query with an empty IN list.
    if (ids.isEmpty()) {
      return List.of();
    }
    // LinkedHashSet drops repeats while keeping first-seen order; for example, 2,503 ids with 3
    // repeats become 2,500 distinct ids.
    final List<String> distinct = List.copyOf(new LinkedHashSet<>(ids));
    final ArrayList<T> results = new ArrayList<>();
    // The 2,500 distinct ids are queried as slices 0 to 1,000, 1,000 to 2,000 and 2,000 to 2,500,
    // so three queries run.
    for (int offset = 0; offset < distinct.size(); offset += MAX_IDS_PER_QUERY) {
      final int end = Math.min(offset + MAX_IDS_PER_QUERY, distinct.size());
      // subList is a view over the immutable distinct list, so no chunk is copied before query
      // receives it.
      results.addAll(query.apply(distinct.subList(offset, end)));
    }
    // The combined results are returned as an unmodifiable list.
    return List.copyOf(results);
  }

  private RowMapper<McpProxyGammaRecord> rowMapper() {
    return (rs, rowNum) -> {
      // valueOf throws IllegalArgumentException if the stored mode string names no McpProxyMode
      // constant.
      final McpProxyMode mode = McpProxyMode.valueOf(rs.getString("mode"));
      // The raw legacy string is kept so it can be parsed for the record and also passed to both
      // storage helpers with the decoded version lists.
      final String legacyVersion = rs.getString("protocol_version");
      // Columns are read by name, so this mapping is independent of the COLUMNS order.
      return new McpProxyGammaRecord(
        rs.getString("id"),
        rs.getString("entity_id"),
        rs.getString("name"),
        rs.getString("description"),
        rs.getString("context_path"),
        mode,
        rs.getString("server_url"),
        toProtocolVersion(legacyVersion),
        McpStudioProtocolVersions.entrypointFromStorage(
          readVersions(rs.getString("supported_protocol_versions")), legacyVersion
        ),
        McpStudioProtocolVersions.endpointFromStorage(
          mode, readVersions(rs.getString("endpoint_protocol_versions")), legacyVersion
        ),
        fromJson(rs.getString("upstream_auth")),
        rs.getString("environment_id"),
        rs.getString("organization_id"),
        rs.getString("created_by_user_id"),
        rs.getTimestamp("created_at").toInstant(),
        rs.getString("specification"),
        toAmProvision(rs.getString("am_provision"))
      );
    };
  }

  // A null or blank legacy column maps to no version.
  private static @Nullable McpProtocolVersion toProtocolVersion(final @Nullable String value) {
    // McpProtocolVersion.of receives only non-blank text.
    return (value == null || value.isBlank()) ? null : McpProtocolVersion.of(value);
  }

  private @Nullable List<String> readVersions(final @Nullable String json) {
    // Yields null rather than an empty list for a missing column, so the storage helpers receive
    // both the absent list and the legacy value.
    return (json == null || json.isBlank())
      ? null
      : read(json, new TypeReference<List<String>>() {}, "protocol versions");
  }

  private String supportedProtocolVersionsJson(final Set<McpProtocolVersion> versions) {
    // Values pass through McpStudioProtocolVersions.toSortedValues before being written, and the
    // result is stored as a JSON array of strings.
    return write(McpStudioProtocolVersions.toSortedValues(versions), "supported protocol versions");
  }

  private @Nullable String backendsJson(final List<? extends McpStudioBackend> backends) {
    // Each backend becomes a flat JSON record: the UUID as text, the protocol version as its value
    // or null, and auth as a connector map.
    final List<McpProxyJdbcJson.Backend> jsonBackends = backends
      .stream()
      .map(b ->
        new McpProxyJdbcJson.Backend(
          b.name(),
          b.catalogSourceId().toString(),
          b.serverUrl(),
          b.protocolVersion() == null ? null : b.protocolVersion().value(),
          b.upstreamAuth() == null
            ? null
            : McpUpstreamAuthConnectorMapper.toConnectorMap(b.upstreamAuth()),
          b.declaredRef()
        )
      )
      .toList();
    // An empty backend list is written as a JSON empty array rather than NULL.
    return write(jsonBackends, "studio backends");
  }

  private List<McpProxyJdbcJson.Backend> readBackends(final @Nullable String json) {
    // Null and blank text are both treated as no backends.
    if (json == null || json.isBlank()) {
      return List.of();
    }
    return read(json, new TypeReference<List<McpProxyJdbcJson.Backend>>() {}, "studio backends");
  }

  private @Nullable String amProvisionJson(final @Nullable McpAmProvisionSnapshot snapshot) {
    // No snapshot means a NULL column, which is also what duplicate writes.
    if (snapshot == null) {
      return null;
    }
    final var amProvision = new McpProxyJdbcJson.AmProvision(
      snapshot.resourceId(),
      snapshot.domainId(),
      snapshot.createdScopeIds(),
      // An empty tool scope map is stored as null.
      snapshot.toolScopes().isEmpty() ? null : snapshot.toolScopes()
    );
    // Serialization failure becomes an IllegalArgumentException through write.
    return write(amProvision, "am provision snapshot");
  }

  private @Nullable McpAmProvisionSnapshot toAmProvision(final @Nullable String json) {
    // An absent column yields no snapshot rather than an empty one.
    if (json == null || json.isBlank()) {
      return null;
    }
    final var amProvision = read(json, new TypeReference<McpProxyJdbcJson.AmProvision>() {}, "am provision snapshot");
    // Tool scopes are passed through as read, so an empty map saved as null comes back as null,
    // not as an empty map.
    return new McpAmProvisionSnapshot(
      amProvision.resourceId(),
      amProvision.domainId(),
      amProvision.createdScopeIds(),
      amProvision.toolScopes()
    );
  }

  private @Nullable String toJson(final @Nullable Map<String, Object> upstreamAuth) {
    // A null map gives a NULL column, which is what lets the update methods clear stored auth.
    return upstreamAuth == null ? null : write(upstreamAuth, "upstream auth");
  }

  private @Nullable Map<String, Object> fromJson(final @Nullable String json) {
    // Blank text is treated like NULL and yields no auth map.
    return (json == null || json.isBlank())
      ? null
      : read(json, new TypeReference<Map<String, Object>>() {}, "upstream auth");
  }

  private String write(final Object value, final String what) {
    try {
      // Values written here become the text of a JSON column.
      return objectMapper.writeValueAsString(value);
    } catch (final JsonProcessingException e) {
      // Failures while writing caller data surface as IllegalArgumentException, with what naming
      // the content in the message.
      throw new IllegalArgumentException("Unable to serialize " + what, e);
    }
  }

  /**
   * Shared by every JSON column reader; the type reference keeps generic element types, such as
   * List of String, when decoding.
   */
  private <T> T read(final String json, final TypeReference<T> typeReference, final String what) {
    try {
      return objectMapper.readValue(json, typeReference);
    } catch (final JsonProcessingException e) {
      // Failures while decoding stored columns surface as IllegalStateException, so a bad row
      // fails the whole query that reads it.
      throw new IllegalStateException("Unable to deserialize " + what, e);
    }
  }
}
