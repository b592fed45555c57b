/*
 * Stores catalog items of every kind in one table and reads and writes them through JdbcTemplate.
 * Each query builds a Criteria, which collects AND-joined conditions with placeholders and keeps
 * their bound arguments in the same order; most lookups begin with an environment filter that
 * rejects a null environment id. Reads turn each result row into a CatalogItemRow in readRow and
 * then into a domain model through the mapper. Paged reads run a COUNT query and a list query that
 * share the same WHERE text and arguments. Writes run inside a transaction as an upsert: an UPDATE
 * by id, then an INSERT when no row changed.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.ModelSearch;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.infra.repository.catalog.jdbc.CatalogItemJdbcMapper;
import com.mineza.gamma.module.aim.infra.repository.catalog.jdbc.CatalogItemRow;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcLike;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC {@link CatalogItemRepository} — one table holding every item kind
 * ({@code aim_catalog_items}). The text search uses a {@code LIKE} over the searchable columns.
 */
public class JdbcCatalogItemRepository implements CatalogItemRepository {

    /**
     * Column order matters only for the INSERT, where id comes first and the rest must follow the
     * order that columnValuesWithoutId produces; readRow reads by column name and does not depend
     * on this order.
     */
    private static final String COLUMNS =
        "id, kind, slug, slug_key, source_id, source_kind, parent_id, environment_id, organization_id, "
            + "created_at, updated_at, name, query_name, query_key, provider, description, definition_type, "
            + "metadata, definition, extensions";

    /**
     * Columns matched by andTextSearch. Each entry adds one OR term and one bound copy of the
     * pattern, so adding a column here needs no other change.
     */
    private static final List<String> SEARCHABLE_COLUMNS = List.of("name", "query_name", "provider", "description");

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final AimJdbcPaging paging;
    /**
     * Full table name, built by concatenating the prefix into the SQL text; for example, a prefix
     * of "t_" gives "t_aim_catalog_items".
     */
    private final String items;
    private final CatalogItemJdbcMapper mapper = new CatalogItemJdbcMapper();

    public JdbcCatalogItemRepository(JdbcTemplate jdbcTemplate, TransactionTemplate transactionTemplate,
                                     AimJdbcPaging paging, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionTemplate = transactionTemplate;
        this.paging = paging;
        this.items = tablePrefix + "aim_catalog_items";
    }

    @Override
    public Optional<CatalogItem> findById(String environmentId, UUID id) {
        // The environment filter is optional here. With a null environmentId the item is matched
        // by id alone, in any environment.
        Criteria criteria = new Criteria();
        criteria.and("id = ?", id.toString());
        if (environmentId != null) {
            criteria.and("environment_id = ?", environmentId);
        }
        return findOne(criteria);
    }

    @Override
    public Optional<CatalogItem> findBySlug(String environmentId, String kind, String slug) {
        // The environment check comes before the slug check, so a null environmentId throws even
        // when slug is null.
        requireEnvironment(environmentId);
        if (slug == null) {
            return Optional.empty();
        }
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("kind = ?", kind);
        criteria.and("slug = ?", slug);
        return findOne(criteria);
    }

    @Override
    public Page<CatalogItem> findAll(String environmentId, int pageNumber, int pageSize) {
        // Uses the default ordering, newest created_at first.
        return paginate(environmentCriteria(environmentId), pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByKind(String environmentId, String kind, int pageNumber, int pageSize) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("kind = ?", kind);
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findBySourceId(String environmentId, UUID sourceId, int pageNumber, int pageSize) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("source_id = ?", sourceId.toString());
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByParentId(String environmentId, UUID parentId, int pageNumber, int pageSize) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("parent_id = ?", parentId.toString());
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findByParentIdAndKind(String environmentId, UUID parentId, String kind,
                                                   int pageNumber, int pageSize) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("parent_id = ?", parentId.toString());
        criteria.and("kind = ?", kind);
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> textSearch(String environmentId, String query, String kind,
                                        int pageNumber, int pageSize) {
        // A null kind and a blank query each add no condition, so with both absent this returns
        // every item in the environment.
        Criteria criteria = environmentCriteria(environmentId);
        if (kind != null) {
            criteria.and("kind = ?", kind);
        }
        criteria.andTextSearch(query);
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findItems(String environmentId, String query, String kind, UUID sourceId,
                                       String sourceKind, int pageNumber, int pageSize) {
        // Every filter except the environment is optional; each non-null one adds one condition
        // and one argument.
        Criteria criteria = environmentCriteria(environmentId);
        if (kind != null) {
            criteria.and("kind = ?", kind);
        }
        if (sourceId != null) {
            criteria.and("source_id = ?", sourceId.toString());
        }
        if (sourceKind != null) {
            criteria.and("source_kind = ?", sourceKind);
        }
        criteria.andTextSearch(query);
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Page<CatalogItem> findModels(String environmentId, ModelSearch search, int pageNumber, int pageSize) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("kind = ?", "model");
        if (search.sourceId() != null) {
            criteria.and("source_id = ?", search.sourceId().toString());
        }
        if (search.sourceKind() != null) {
            criteria.and("source_kind = ?", search.sourceKind());
        }
        // A blank provider is ignored. Blank sourceKind or kind values are not ignored and are
        // matched literally.
        if (search.provider() != null && !search.provider().isBlank()) {
            criteria.and("provider = ?", search.provider());
        }
        criteria.andTextSearch(search.query());
        // The ORDER BY text comes only from the four fixed clauses in modelOrderBy, never from
        // caller text.
        return paginate(criteria, modelOrderBy(search.order()), pageNumber, pageSize);
    }

    @Override
    public List<String> findModelProviders(String environmentId) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("kind = ?", "model");
        // Null and blank providers are removed in Java after the DISTINCT query. The sort uses
        // case-sensitive String order, so "Zeta" comes before "alpha".
        return jdbcTemplate.queryForList(
                "SELECT DISTINCT provider FROM " + items + criteria.where(), String.class, criteria.arguments())
            .stream()
            .filter(provider -> provider != null && !provider.isBlank())
            .sorted()
            .toList();
    }

    private static String modelOrderBy(ModelSearch.Order order) {
        // A null order makes the switch throw NullPointerException. The name orderings break ties
        // with newest created_at first.
        return switch (order) {
            case IMPORTED_DESC -> "created_at DESC";
            case IMPORTED_ASC -> "created_at ASC";
            case NAME_ASC -> "LOWER(name) ASC, created_at DESC";
            case NAME_DESC -> "LOWER(name) DESC, created_at DESC";
        };
    }

    @Override
    public Page<CatalogItem> findKnowledge(String environmentId, String query, String type,
                                           int pageNumber, int pageSize) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("kind = ?", "knowledge");
        // The knowledge type is matched against the definition_type column.
        if (type != null) {
            criteria.and("definition_type = ?", type);
        }
        criteria.andTextSearch(query);
        return paginate(criteria, pageNumber, pageSize);
    }

    @Override
    public Stream<CatalogItem> streamBySource(String environmentId, String kind, UUID sourceId) {
        Criteria criteria = environmentCriteria(environmentId);
        criteria.and("kind = ?", kind);
        criteria.and("source_id = ?", sourceId.toString());
        // queryForStream keeps the JDBC resources open while the stream is consumed, so callers
        // must close the returned stream, for example with try-with-resources.
        return jdbcTemplate.queryForStream("SELECT " + COLUMNS + " FROM " + items + criteria.where(),
                this::readRow, criteria.arguments()).map(mapper::toModel);
    }

    @Override
    public CatalogItem save(CatalogItem item) {
        // Unscoped upsert: the UPDATE matches on id alone, whatever environment the stored row
        // has.
        transactionTemplate.executeWithoutResult(status -> upsert(mapper.toRow(item), false));
        return item;
    }

    @Override
    public List<CatalogItem> saveAll(List<CatalogItem> catalogItems) {
        // An empty list returns at once, without opening a transaction.
        if (catalogItems.isEmpty()) {
            return catalogItems;
        }
        // Scoped upsert: the UPDATE also requires the stored environment to match the row's own.
        // When it does not, zero rows change and an INSERT with the same id follows. Every item
        // shares one transaction, so a runtime failure on any item rolls back the earlier ones.
        transactionTemplate.executeWithoutResult(status -> catalogItems.forEach(item -> upsert(mapper.toRow(item), true)));
        return catalogItems;
    }

    @Override
    public boolean deleteById(UUID id) {
        // Returns true when at least one row was deleted. The delete is not limited to an
        // environment.
        return jdbcTemplate.update("DELETE FROM " + items + " WHERE id = ?", id.toString()) > 0;
    }

    @Override
    public int deleteBySourceId(UUID sourceId) {
        // Returns how many rows were deleted; 0 when none matched.
        return jdbcTemplate.update("DELETE FROM " + items + " WHERE source_id = ?", sourceId.toString());
    }

    @Override
    public int deleteByParentId(UUID parentId) {
        return jdbcTemplate.update("DELETE FROM " + items + " WHERE parent_id = ?", parentId.toString());
    }

    // --- Upsert shapes (UPDATE then INSERT when no row matched) ---

    private void upsert(CatalogItemRow row, boolean scopedToEnvironment) {
        // The UPDATE rewrites every column, created_at included, so the stored creation time is
        // replaced by the row's value.
        int updated = jdbcTemplate.update(
            "UPDATE " + items + " SET kind = ?, slug = ?, slug_key = ?, source_id = ?, source_kind = ?, "
                + "parent_id = ?, environment_id = ?, organization_id = ?, "
                + "created_at = ?, updated_at = ?, name = ?, query_name = ?, query_key = ?, "
                + "provider = ?, description = ?, definition_type = ?, "
                + "metadata = ?, definition = ?, extensions = ? WHERE id = ?"
                + (scopedToEnvironment ? " AND environment_id = ?" : ""),
            updateArguments(row, scopedToEnvironment));
        // When no row matched, the INSERT adds the row with the id it was given.
        if (updated == 0) {
            jdbcTemplate.update(
                "INSERT INTO " + items + " (" + COLUMNS
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                insertArguments(row));
        }
    }

    private static Object[] updateArguments(CatalogItemRow row, boolean scopedToEnvironment) {
        // Argument order follows the SQL: the 19 SET values, then id for WHERE, then
        // environment_id only when the clause is scoped.
        List<@Nullable Object> arguments = new ArrayList<>(columnValuesWithoutId(row));
        arguments.add(row.id());
        if (scopedToEnvironment) {
            arguments.add(row.environmentId());
        }
        return arguments.toArray();
    }

    private static Object[] insertArguments(CatalogItemRow row) {
        List<@Nullable Object> arguments = new ArrayList<>();
        // id first and then the 19 other values, matching COLUMNS and the 20 placeholders of the
        // INSERT.
        arguments.add(row.id());
        arguments.addAll(columnValuesWithoutId(row));
        return arguments.toArray();
    }

    /** Every column after {@code id}, in the {@link #COLUMNS} order. */
    private static List<@Nullable Object> columnValuesWithoutId(CatalogItemRow row) {
        // Arrays.asList accepts nulls for nullable columns. createdAt and updatedAt must be
        // non-null, because Timestamp.from dereferences them.
        return Arrays.asList(row.kind(), row.slug(), row.slugKey(), row.sourceId(), row.sourceKind(), row.parentId(),
            row.environmentId(), row.organizationId(),
            Timestamp.from(row.createdAt()), Timestamp.from(row.updatedAt()), row.name(), row.queryName(),
            row.queryKey(), row.provider(), row.description(), row.definitionType(), row.metadata(),
            row.definition(), row.extensions());
    }

    // --- Reads ---

    private Optional<CatalogItem> findOne(Criteria criteria) {
        // No ORDER BY is given, so when several rows match, the first row the database returns is
        // used. All matching rows are mapped to a list before the first is taken.
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + items + criteria.where(),
                this::readRow, criteria.arguments()).stream().findFirst()
            .map(mapper::toModel);
    }

    private Page<CatalogItem> paginate(Criteria criteria, int pageNumber, int pageSize) {
        return paginate(criteria, "created_at DESC", pageNumber, pageSize);
    }

    private Page<CatalogItem> paginate(Criteria criteria, String orderBy, int pageNumber, int pageSize) {
        // arguments() returns a fresh array on each call. The COUNT query and the list query bind
        // the same values in the same order.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM " + items + criteria.where(),
            Long.class, criteria.arguments());
        // pageNumber is 1-based. Page 3 with size 20 gives offset (3 - 1) * 20 = 40.
        String listSql = "SELECT " + COLUMNS + " FROM " + items + criteria.where() + " ORDER BY "
            + orderBy + " " + paging.clause(pageSize, (pageNumber - 1) * pageSize);
        List<CatalogItem> content = jdbcTemplate.query(listSql, this::readRow, criteria.arguments()).stream()
            .map(mapper::toModel).toList();
        // The third Page value is the number of items actually returned, not the requested size.
        // With 45 matches, page 3 of size 20 holds 5 items. A null COUNT result becomes 0.
        return new Page<>(content, pageNumber, content.size(), total == null ? 0L : total);
    }

    /**
     * Columns are read by name. instant() dereferences its argument, so a null created_at or
     * updated_at throws here.
     */
    private CatalogItemRow readRow(ResultSet rs, int rowNum) throws SQLException {
        return new CatalogItemRow(
            rs.getString("id"),
            rs.getString("kind"),
            rs.getString("slug"),
            rs.getString("slug_key"),
            rs.getString("source_id"),
            rs.getString("source_kind"),
            rs.getString("parent_id"),
            rs.getString("environment_id"),
            rs.getString("organization_id"),
            instant(rs.getTimestamp("created_at")),
            instant(rs.getTimestamp("updated_at")),
            rs.getString("name"),
            rs.getString("query_name"),
            rs.getString("query_key"),
            rs.getString("provider"),
            rs.getString("description"),
            rs.getString("definition_type"),
            rs.getString("metadata"),
            rs.getString("definition"),
            rs.getString("extensions"));
    }

    /** WHERE clause + bound args built from parameter placeholders. */
    private static final class Criteria {

        /**
         * The two lists must stay in step: each placeholder in conditions is matched by the
         * argument at the same position.
         */
        private final StringBuilder conditions = new StringBuilder();
        private final List<Object> arguments = new ArrayList<>();

        /**
         * The condition must hold exactly one placeholder, because exactly one argument is added
         * for it.
         */
        void and(String condition, Object argument) {
            append(condition);
            arguments.add(argument);
        }

        /** Case-insensitive contains-search over the searchable columns (no-op for a blank query). */
        void andTextSearch(@Nullable String query) {
            if (query == null || query.isBlank()) {
                return;
            }
            // The query is lowercased with Locale.ROOT, so the result does not depend on the
            // default locale, and the columns are lowered by SQL LOWER. The clause declares '!' as
            // the LIKE escape character, so the pattern has to escape wildcards with '!'.
            String pattern = AimJdbcLike.contains(query.toLowerCase(Locale.ROOT));
            StringBuilder clause = new StringBuilder("(");
            // With the four searchable columns this builds "(LOWER(name) LIKE ? ESCAPE '!' OR ...
            // )" and adds the same pattern four times. The parentheses keep the OR group from
            // binding with the surrounding ANDs.
            for (int i = 0; i < SEARCHABLE_COLUMNS.size(); i++) {
                if (i > 0) {
                    clause.append(" OR ");
                }
                clause.append("LOWER(").append(SEARCHABLE_COLUMNS.get(i)).append(") LIKE ?")
                    .append(" ESCAPE '!'");
                arguments.add(pattern);
            }
            append(clause.append(")").toString());
        }

        String where() {
            // With no conditions the result is an empty string and the SQL has no WHERE; otherwise
            // the text starts with a space so it can follow the table name directly.
            return conditions.isEmpty() ? "" : " WHERE " + conditions;
        }

        Object[] arguments() {
            return arguments.toArray();
        }

        private void append(String condition) {
            // Conditions are joined with AND, so each one narrows the result.
            if (!conditions.isEmpty()) {
                conditions.append(" AND ");
            }
            conditions.append(condition);
        }
    }

    private static void requireEnvironment(String environmentId) {
        // Throws NullPointerException with this message when environmentId is null.
        Objects.requireNonNull(environmentId, "environmentId is required for catalog queries");
    }

    /**
     * The environment condition is always the first placeholder and the first argument of criteria
     * built here.
     */
    private static Criteria environmentCriteria(String environmentId) {
        requireEnvironment(environmentId);
        Criteria criteria = new Criteria();
        criteria.and("environment_id = ?", environmentId);
        return criteria;
    }

    private static Instant instant(Timestamp timestamp) {
        // Throws NullPointerException when the timestamp is null.
        return timestamp.toInstant();
    }
}
