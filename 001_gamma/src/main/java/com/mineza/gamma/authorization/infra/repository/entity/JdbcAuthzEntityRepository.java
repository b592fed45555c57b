/*
 * Persists authorization entities as one root row each, with ordered parent references and a set
 * of targets in two child tables whose names share a configurable prefix. Saves update the root
 * row, insert it when no row matched, then delete and rewrite both child tables for that row id,
 * all in one transaction, and turn a duplicate-key failure into the domain exception. Reads pass
 * through queryEntities, which selects root rows ordered by id, loads both child tables in chunked
 * IN queries and attaches them. Paged and cursor listings share the predicate from filterWhere:
 * they select the ids of a limited window first, then load those rows in full. Each public lookup
 * and delete filters the root table by environment id.
 */
package com.mineza.gamma.authorization.infra.repository.entity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.mineza.gamma.authorization.core.entity.exception.AuthzEntityDuplicateKeyException;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbc;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcLike;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcPaging;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC {@link AuthzEntityRepository}: one row per entity in {@code authz_entities}, with parents
 * ({@code EntityRef} list) and targets (set) stored in child tables. Reads assemble the value object
 * from the root row plus its children. Writes (save of one or many, replacing a child set) run in a
 * transaction.
 */
public class JdbcAuthzEntityRepository implements AuthzEntityRepository {

    /**
     * Select list used by queryEntities; readRow reads columns by name, so order here is free, but
     * a new root column must be added both here and in readRow.
     */
    private static final String COLUMNS =
            "id, entity_id, kind, entity_type, source, environment_id, created_at, updated_at, attributes, active";

    /** Max ids per {@code IN (...)} clause. */
    private static final int CHUNK = 500;

    /**
     * Jackson type token so readAttributes yields a Map<String, Object> instead of a raw map.
     */
    private static final TypeReference<Map<String, Object>> ATTRIBUTES = new TypeReference<>() {};

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactions;
    /**
     * Supplies the row-limiting clause appended after ORDER BY in findPage and findAfterEntityId.
     */
    private final AuthzJdbcPaging paging;
    /**
     * The prefix is concatenated straight into every SQL string, so it must form valid table
     * names.
     */
    private final String tableName;
    private final String parentsTable;
    private final String targetsTable;

    /**
     * A prefix of "app_" yields app_authz_entities, app_authz_entity_parents and
     * app_authz_entity_targets.
     */
    public JdbcAuthzEntityRepository(JdbcTemplate jdbcTemplate, TransactionTemplate transactions,
            AuthzJdbcPaging paging, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactions = transactions;
        this.paging = paging;
        this.tableName = tablePrefix + "authz_entities";
        this.parentsTable = tablePrefix + "authz_entity_parents";
        this.targetsTable = tablePrefix + "authz_entity_targets";
    }

    @Override
    public AuthzEntity save(AuthzEntity entity) {
        try {
            // Root row and children commit or roll back together, because the runtime exception
            // escapes the callback and TransactionTemplate rolls back.
            transactions.executeWithoutResult(status -> {
                // The update count is 0 when no row has this id in this environment; only then is
                // a row inserted.
                if (updateRow(entity) == 0) {
                    insertRow(entity);
                }
                replaceChildren(entity);
            });
            // Returns the caller's instance unchanged; nothing is read back from the database.
            return entity;
        } catch (DuplicateKeyException e) {
            throw new AuthzEntityDuplicateKeyException(e.getMessage(), e);
        }
    }

    /**
     * environment_id sits in the WHERE clause, not in SET, so a save never moves a row to another
     * environment; created_at is also overwritten with the entity's value.
     */
    private int updateRow(AuthzEntity entity) {
        return jdbcTemplate.update("UPDATE " + tableName + " SET entity_id = ?, kind = ?, entity_type = ?,"
                        + " source = ?, created_at = ?, updated_at = ?, attributes = ?, active = ?"
                        + " WHERE id = ? AND environment_id = ?",
                entity.entityId(), entity.kind().name(), entity.entityType(), entity.source(),
                Timestamp.from(entity.createdAt()), Timestamp.from(entity.updatedAt()),
                writeAttributes(entity.attributes()), entity.active(), entity.id(), entity.environmentId());
    }

    private void insertRow(AuthzEntity entity) {
        jdbcTemplate.update("INSERT INTO " + tableName
                        + " (id, entity_id, kind, entity_type, source, environment_id, created_at, updated_at,"
                        + " attributes, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                entity.id(), entity.entityId(), entity.kind().name(), entity.entityType(), entity.source(),
                entity.environmentId(), Timestamp.from(entity.createdAt()), Timestamp.from(entity.updatedAt()),
                writeAttributes(entity.attributes()), entity.active());
    }

    /** Rewrites both child tables to mirror the entity's current parents and targets (insert-or-update safe). */
    private void replaceChildren(AuthzEntity entity) {
        // Child rows are keyed by the root row id alone; for a brand-new entity both deletes match
        // nothing.
        jdbcTemplate.update("DELETE FROM " + parentsTable + " WHERE entity_id = ?", entity.id());
        jdbcTemplate.update("DELETE FROM " + targetsTable + " WHERE entity_id = ?", entity.id());
        List<EntityRef> parents = entity.parents();
        if (!parents.isEmpty()) {
            List<Object[]> rows = new ArrayList<>(parents.size());
            // The loop index is stored as position so loadParents can restore list order, e.g.
            // parents [A, B] are written at positions 0 and 1.
            for (int i = 0; i < parents.size(); i++) {
                EntityRef parent = parents.get(i);
                rows.add(new Object[] { entity.id(), entity.environmentId(), i, parent.entityType(), parent.entityId() });
            }
            jdbcTemplate.batchUpdate("INSERT INTO " + parentsTable
                    + " (entity_id, environment_id, position, parent_entity_type, parent_entity_id) VALUES (?, ?, ?, ?, ?)", rows);
        }
        // Targets have no position column, so after a reload their order is whatever the database
        // returns.
        if (!entity.targets().isEmpty()) {
            List<Object[]> rows = entity.targets().stream()
                    .map(target -> new Object[] { entity.id(), entity.environmentId(), target })
                    .toList();
            jdbcTemplate.batchUpdate(
                    "INSERT INTO " + targetsTable + " (entity_id, environment_id, target) VALUES (?, ?, ?)", rows);
        }
    }

    @Override
    public Optional<AuthzEntity> findById(String environmentId, String id) {
        // queryEntities orders by id, so if several rows matched, the one with the lowest id would
        // be returned.
        return queryEntities("id = ? AND environment_id = ?", id, environmentId).stream().findFirst();
    }

    @Override
    public Optional<AuthzEntity> findByEntityId(String environmentId, String entityId) {
        return queryEntities("environment_id = ? AND entity_id = ?", environmentId, entityId).stream().findFirst();
    }

    @Override
    public List<AuthzEntity> findAllActive(String environmentId) {
        // active is bound as Boolean true, matching the boolean written by save.
        return queryEntities("environment_id = ? AND active = ?", environmentId, true);
    }

    @Override
    public List<AuthzEntity> findAll(String environmentId) {
        return queryEntities("environment_id = ?", environmentId);
    }

    @Override
    public List<AuthzEntity> findByKind(String environmentId, AuthzEntityKind kind) {
        return queryEntities("environment_id = ? AND kind = ?", environmentId, kind.name());
    }

    @Override
    public List<AuthzEntity> findByEntityIdPrefix(String environmentId, String prefix) {
        // ESCAPE '!' declares ! as the escape character of the pattern that
        // AuthzJdbcLike.startsWith builds from the prefix.
        return queryEntities("environment_id = ? AND entity_id LIKE ? ESCAPE '!'",
                environmentId, AuthzJdbcLike.startsWith(prefix));
    }

    @Override
    public List<AuthzEntity> saveAll(Collection<AuthzEntity> entities) {
        // Null or empty input returns an empty immutable list without opening a transaction.
        if (entities == null || entities.isEmpty()) {
            return List.of();
        }
        // Snapshot so later changes by the caller don't affect the loop or the returned list;
        // List.copyOf throws NullPointerException on a null element.
        List<AuthzEntity> batch = List.copyOf(entities);
        try {
            // One transaction for the whole batch, so a failure on any entity rolls back every
            // entity saved before it. Each entity still costs its own update, possible insert, two
            // deletes and up to two batch inserts.
            transactions.executeWithoutResult(status -> {
                for (AuthzEntity entity : batch) {
                    if (updateRow(entity) == 0) {
                        insertRow(entity);
                    }
                    replaceChildren(entity);
                }
            });
            return batch;
        } catch (DuplicateKeyException e) {
            throw new AuthzEntityDuplicateKeyException(e.getMessage(), e);
        }
    }

    @Override
    public PagedResult<AuthzEntity> findPage(String environmentId, AuthzEntityFilter filter, Pageable pageable) {
        List<Object> args = new ArrayList<>();
        StringBuilder where = filterWhere(environmentId, filter, args);

        // The count uses the same predicate and arguments as the window, so total covers the whole
        // filtered set regardless of page.
        Long total = jdbcTemplate.queryForObject("SELECT count(*) FROM " + tableName + " WHERE " + where,
                Long.class, args.toArray());

        // ORDER BY id gives a stable window for the limit and skip from pageable.
        List<String> ids = jdbcTemplate.queryForList("SELECT id FROM " + tableName + " WHERE " + where
                        + " ORDER BY id " + paging.clause(pageable.perPage(), pageable.skip()),
                String.class, args.toArray());
        if (ids.isEmpty()) {
            // A page past the end still reports the real total; a null count is reported as 0.
            return new PagedResult<>(List.of(), total == null ? 0 : total, pageable.page(), pageable.perPage());
        }
        // Argument order matches the predicate: environmentId for the first placeholder, then one
        // per id in the IN list.
        Object[] pageArgs = Stream.concat(Stream.of(environmentId), ids.stream()).toArray();
        // queryEntities also orders by id, so data comes back in the same order as the window.
        List<AuthzEntity> data = queryEntities("environment_id = ? AND id IN (" + AuthzJdbc.placeholders(ids.size()) + ")",
                pageArgs);
        return new PagedResult<>(data, total == null ? 0 : total, pageable.page(), pageable.perPage());
    }

    /**
     * Keyset listing by entity_id: with afterEntityId "b" over entity ids a, b, c, d and limit 2,
     * the result is c then d; a null cursor starts at the beginning.
     */
    @Override
    public List<AuthzEntity> findAfterEntityId(String environmentId, AuthzEntityFilter filter,
            String afterEntityId, int limit) {
        List<Object> args = new ArrayList<>();
        StringBuilder where = filterWhere(environmentId, filter, args);
        if (afterEntityId != null) {
            where.append(" AND entity_id > ?");
            args.add(afterEntityId);
        }
        // resolve the row ids of the limited window, ordered by entity_id
        List<String> ids = jdbcTemplate.queryForList("SELECT id FROM " + tableName + " WHERE " + where
                        + " ORDER BY entity_id " + paging.clause(limit, 0),
                String.class, args.toArray());
        if (ids.isEmpty()) {
            return List.of();
        }
        Object[] pageArgs = Stream.concat(Stream.of(environmentId), ids.stream()).toArray();
        // hydrate (parents/targets) then restore the entity_id order (queryEntities orders by id)
        Map<String, Integer> rank = new HashMap<>();
        // rank maps each row id to its position in the window. If ids are [x7, x2] with entity ids
        // "c" and "d", queryEntities returns x2 then x7, and sorting by rank restores x7, x2.
        for (int i = 0; i < ids.size(); i++) rank.put(ids.get(i), i);
        return queryEntities("environment_id = ? AND id IN (" + AuthzJdbc.placeholders(ids.size()) + ")",
                pageArgs).stream().sorted(Comparator.comparingInt(entity -> rank.get(entity.id()))).toList();
    }

    /**
     * Builds the SQL WHERE clause for an entity filter, used by both the paged list and the entity_id
     * window so both see the same filtered set. Composes: environment isolation; kind; source; active;
     * entity_id set; entity_id prefix and excluded prefix; Action entity types (plain {@code Action} or a
     * {@code ::Action} tail); case-insensitive entity_id substring. Returns the clause and appends its args.
     */
    private StringBuilder filterWhere(String environmentId, AuthzEntityFilter filter, List<Object> args) {
        // A null filter behaves like AuthzEntityFilter.none().
        AuthzEntityFilter f = filter == null ? AuthzEntityFilter.none() : filter;
        // The environment condition always comes first, so args always begins with environmentId.
        StringBuilder where = new StringBuilder("environment_id = ?");
        args.add(environmentId);
        if (f.kind() != null) {
            where.append(" AND kind = ?");
            args.add(f.kind().name());
        }
        if (f.source() != null) {
            where.append(" AND source = ?");
            args.add(f.source());
        }
        if (f.active() != null) {
            where.append(" AND active = ?");
            args.add(f.active());
        }
        // An empty entityIds set adds no condition; it does not mean "match nothing".
        if (f.entityIds() != null && !f.entityIds().isEmpty()) {
            List<String> ids = List.copyOf(f.entityIds());
            where.append(" AND entity_id IN (").append(AuthzJdbc.placeholders(ids.size())).append(")");
            args.addAll(ids);
        }
        if (f.entityIdPrefix() != null) {
            where.append(" AND entity_id LIKE ?").append(" ESCAPE '!'");
            args.add(AuthzJdbcLike.startsWith(f.entityIdPrefix()));
        }
        if (f.excludeEntityIdPrefix() != null) {
            where.append(" AND entity_id NOT LIKE ?").append(" ESCAPE '!'");
            args.add(AuthzJdbcLike.startsWith(f.excludeEntityIdPrefix()));
        }
        if (f.action() != null) {
            // Action rows are those whose entity type is "Action" or ends in "::Action".
            where.append(f.action() ? " AND " : " AND NOT ").append("(entity_type = ? OR entity_type LIKE ?")
                    .append(" ESCAPE '!'").append(")");
            args.add("Action");
            args.add(AuthzJdbcLike.endsWith("::Action"));
        }
        if (f.entityIdContains() != null) {
            // case-insensitive: both sides are lowercased
            where.append(" AND LOWER(entity_id) LIKE ?").append(" ESCAPE '!'");
            // Locale.ROOT keeps the lowercasing independent of the JVM default locale, which
            // matters for letters such as the Turkish dotted i.
            args.add(AuthzJdbcLike.contains(f.entityIdContains().toLowerCase(Locale.ROOT)));
        }
        return where;
    }

    @Override
    public List<AuthzEntity> findByTarget(String environmentId, String target) {
        // A null or blank target returns an empty list without querying.
        if (target == null || target.isBlank()) {
            return List.of();
        }
        // The correlated EXISTS checks the target table for each root row. environmentId is bound
        // twice, once for the root row and once for the target row.
        return queryEntities("environment_id = ? AND EXISTS (SELECT 1 FROM " + targetsTable
                        + " t WHERE t.entity_id = " + tableName + ".id AND t.environment_id = ? AND t.target = ?)",
                environmentId, environmentId, target);
    }

    @Override
    public List<AuthzEntity> findByParent(String environmentId, String parentEntityId) {
        if (parentEntityId == null || parentEntityId.isBlank()) {
            return List.of();
        }
        // Matches on parent_entity_id only, whatever the parent_entity_type.
        return queryEntities("environment_id = ? AND EXISTS (SELECT 1 FROM " + parentsTable
                        + " p WHERE p.entity_id = " + tableName + ".id AND p.environment_id = ?"
                        + " AND p.parent_entity_id = ?)",
                environmentId, environmentId, parentEntityId);
    }

    @Override
    public List<AuthzEntity> findByEntityIds(String environmentId, Collection<String> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return List.of();
        }
        List<String> ids = List.copyOf(entityIds);
        List<AuthzEntity> found = new ArrayList<>(ids.size());
        // Each chunk of at most CHUNK ids is its own query. The result is ordered by id within a
        // chunk and in chunk order across chunks. Ids with no row are simply absent, and an id
        // repeated in two chunks yields its entity twice.
        forEachChunk(ids, chunk -> {
            Object[] args = Stream.concat(Stream.of(environmentId), chunk.stream()).toArray();
            found.addAll(queryEntities(
                    "environment_id = ? AND entity_id IN (" + AuthzJdbc.placeholders(chunk.size()) + ")", args));
        });
        return List.copyOf(found);
    }

    @Override
    public List<AuthzEntity> findByAnyEntityIdPrefix(String environmentId, Collection<String> prefixes) {
        if (prefixes == null || prefixes.isEmpty()) {
            return List.of();
        }
        // One LIKE per prefix, joined with OR: prefixes ["a", "b"] give "(entity_id LIKE ? ESCAPE
        // '!' OR entity_id LIKE ? ESCAPE '!')".
        List<String> patterns = prefixes.stream().map(AuthzJdbcLike::startsWith).toList();
        String predicate = patterns.stream().map(p -> "entity_id LIKE ? ESCAPE '!'")
                .collect(Collectors.joining(" OR ", "(", ")"));
        // Patterns follow environmentId in the same order as their placeholders.
        Object[] args = Stream.concat(Stream.of(environmentId), patterns.stream()).toArray();
        return queryEntities("environment_id = ? AND " + predicate, args);
    }

    @Override
    public long deleteByEntityIds(String environmentId, Collection<String> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return 0L;
        }
        List<String> ids = List.copyOf(entityIds);
        // Single-slot array so the lambda can add to a running total; the result is the sum of the
        // row counts of every chunk's delete.
        long[] deleted = { 0L };
        // Each chunk runs as a separate statement; no transaction is opened here.
        forEachChunk(ids, chunk -> {
            Object[] args = Stream.concat(Stream.of(environmentId), chunk.stream()).toArray();
            deleted[0] += jdbcTemplate.update("DELETE FROM " + tableName
                            + " WHERE environment_id = ? AND entity_id IN (" + AuthzJdbc.placeholders(chunk.size()) + ")",
                    args);
        });
        return deleted[0];
    }

    @Override
    public boolean deleteById(String environmentId, String id) {
        // True when at least one row matched; children are not touched by this statement.
        return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?",
                id, environmentId) > 0;
    }

    @Override
    public boolean deleteByEntityId(String environmentId, String entityId) {
        return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE environment_id = ? AND entity_id = ?",
                environmentId, entityId) > 0;
    }

    /** Queries {@code authz_entities} rows by {@code whereClause} and assembles full value objects (children loaded to memory). */
    private List<AuthzEntity> queryEntities(String whereClause, Object... args) {
        // ORDER BY id makes the result order deterministic for every caller.
        List<Row> rows = jdbcTemplate.query(
                "SELECT " + COLUMNS + " FROM " + tableName + " WHERE " + whereClause + " ORDER BY id",
                (rs, n) -> readRow(rs), args);
        if (rows.isEmpty()) {
            return List.of();
        }
        List<String> ids = rows.stream().map(Row::id).toList();
        // Children are fetched with two more queries per CHUNK root ids, not one per entity.
        Map<String, List<EntityRef>> parents = loadParents(ids);
        Map<String, Set<String>> targets = loadTargets(ids);
        return rows.stream()
                .map(row -> row.toDomain(parents.get(row.id()), targets.get(row.id())))
                .toList();
    }

    /** The root-row columns, before the child collections are attached. */
    private record Row(String id, String entityId, AuthzEntityKind kind, String entityType,
                       Map<String, Object> attributes, String source, String environmentId,
                       Instant createdAt, Instant updatedAt, boolean active) {

        /**
         * Null collections become immutable empties, so built entities never carry null parents or
         * targets.
         */
        AuthzEntity toDomain(List<EntityRef> parents, Set<String> targets) {
            return AuthzEntity.builder()
                    .id(id).entityId(entityId).kind(kind).entityType(entityType).attributes(attributes)
                    .parents(parents == null ? List.of() : parents).source(source).environmentId(environmentId)
                    .createdAt(createdAt).updatedAt(updatedAt)
                    .targets(targets == null ? Set.of() : targets).active(active)
                    .build();
        }
    }

    /**
     * kind must hold an enum constant name, as save writes it through kind().name(); any other
     * value makes valueOf throw IllegalArgumentException.
     */
    private Row readRow(ResultSet rs) throws SQLException {
        return new Row(rs.getString("id"), rs.getString("entity_id"),
                AuthzEntityKind.valueOf(rs.getString("kind")), rs.getString("entity_type"),
                readAttributes(rs.getString("attributes")), rs.getString("source"), rs.getString("environment_id"),
                rs.getTimestamp("created_at").toInstant(), rs.getTimestamp("updated_at").toInstant(),
                rs.getBoolean("active"));
    }

    /** Loads the parent rows for {@code ids}, ordered, grouped by entity row id (queried in chunks). */
    private Map<String, List<EntityRef>> loadParents(List<String> ids) {
        // LinkedHashMap keeps the order in which entity ids first appear in the result.
        Map<String, List<EntityRef>> byEntity = new LinkedHashMap<>();
        forEachChunk(ids, chunk -> jdbcTemplate.query(
                "SELECT entity_id, parent_entity_type, parent_entity_id FROM " + parentsTable
                        + " WHERE entity_id IN (" + AuthzJdbc.placeholders(chunk.size()) + ") ORDER BY entity_id, position",
                rs -> {
                    // ORDER BY entity_id, position fills each list in stored position order. Each
                    // id falls into a single chunk, so no list is built from two queries.
                    byEntity.computeIfAbsent(rs.getString("entity_id"), k -> new ArrayList<>())
                            .add(new EntityRef(rs.getString("parent_entity_type"), rs.getString("parent_entity_id")));
                },
                chunk.toArray()));
        return byEntity;
    }

    /** Loads the target rows for {@code ids}, grouped by entity row id (queried in chunks). */
    private Map<String, Set<String>> loadTargets(List<String> ids) {
        Map<String, Set<String>> byEntity = new LinkedHashMap<>();
        forEachChunk(ids, chunk -> jdbcTemplate.query(
                "SELECT entity_id, target FROM " + targetsTable
                        + " WHERE entity_id IN (" + AuthzJdbc.placeholders(chunk.size()) + ")",
                rs -> {
                    // LinkedHashSet keeps the returned order and collapses a repeated target into
                    // one.
                    byEntity.computeIfAbsent(rs.getString("entity_id"), k -> new LinkedHashSet<>())
                            .add(rs.getString("target"));
                },
                chunk.toArray()));
        return byEntity;
    }

    /** Applies {@code action} to successive {@link #CHUNK}-sized windows of {@code ids} (none when empty). */
    private static void forEachChunk(List<String> ids, Consumer<List<String>> action) {
        // 1,201 ids give the windows [0, 500), [500, 1000) and [1000, 1201); subList hands out
        // views, not copies.
        for (int from = 0; from < ids.size(); from += CHUNK) {
            action.accept(ids.subList(from, Math.min(from + CHUNK, ids.size())));
        }
    }

    private static String writeAttributes(Map<String, Object> attributes) {
        try {
            // Null attributes are stored as an empty JSON object.
            return AuthzJdbc.JSON.writeValueAsString(attributes == null ? Map.of() : attributes);
        } catch (Exception e) {
            // Serialisation failures become IllegalStateException, which also rolls back the
            // enclosing save transaction.
            throw new IllegalStateException("Unable to serialise entity attributes", e);
        }
    }

    private static Map<String, Object> readAttributes(String json) {
        // A null or blank column reads as an empty immutable map rather than failing.
        if (json == null || json.isBlank()) {
            return Map.of();
        }
        try {
            // Malformed JSON aborts the whole read with IllegalStateException.
            return AuthzJdbc.JSON.readValue(json, ATTRIBUTES);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read entity attributes", e);
        }
    }
}
