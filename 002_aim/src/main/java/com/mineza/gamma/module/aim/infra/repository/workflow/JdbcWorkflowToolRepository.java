/*
 * Stores workflow tools in two tables whose names start with a configurable prefix. `save` upserts
 * the tool row, then rewrites its ordered side rows, all in one transaction. Reads load the tool
 * rows first, then fetch side rows for all of them in one query and attach them to copies of the
 * tools. Side rows keep their list position in `sort_order`, and reads sort on it so each tool
 * gets back its `sourceAuth` list in saved order.
 */
package com.mineza.gamma.module.aim.infra.repository.workflow;

import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolAlreadyExistsException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC adapter for [WorkflowToolRepository]. Writes the top-level tool row and the
 * `sourceAuth` side table atomically within a single transaction. The side table mirrors
 * the Mongo backend's embedded `sourceAuth` list so tools can be looked up by auth profile ID.
 */
public class JdbcWorkflowToolRepository implements WorkflowToolRepository {

    /**
     * Column order must match the INSERT placeholders in `saveWithin`; `readRow` reads columns by
     * name.
     */
    private static final String COLUMNS = "id, environment_id, entity_id, name, description, status, " +
            "draft_arazzo, graph_state, published_mcp_tool_id, created_at, updated_at";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final AimJdbcPaging paging;
    private final String tableName;
    private final String sourceAuthTableName;

    /**
     * The prefix is concatenated into the table names, and those names go into SQL text, not bind
     * parameters. For example, prefix "gw_" gives "gw_aim_workflow_tools" and
     * "gw_aim_workflow_tool_source_auth".
     */
    public JdbcWorkflowToolRepository(
        JdbcTemplate jdbcTemplate,
        TransactionTemplate transactionTemplate,
        AimJdbcPaging paging,
        String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionTemplate = transactionTemplate;
        this.paging = paging;
        this.tableName = tablePrefix + "aim_workflow_tools";
        this.sourceAuthTableName = tablePrefix + "aim_workflow_tool_source_auth";
    }

    @Override
    public WorkflowTool save(WorkflowTool tool) {
        // A key clash becomes `WorkflowToolAlreadyExistsException` carrying the entity id. It is
        // thrown from inside the callback, so the transaction still ends with an exception and the
        // tool row and side-row writes are rolled back together.
        return transactionTemplate.execute(status -> {
            try {
                return saveWithin(tool);
            } catch (DuplicateKeyException e) {
                throw new WorkflowToolAlreadyExistsException(tool.entityId(), e);
            }
        });
    }

    /**
     * Upserts by trying UPDATE on `id` alone. A count of zero means no row has that id, so an
     * INSERT follows. The UPDATE also rewrites `environment_id` and `created_at` from the given
     * tool.
     */
    private WorkflowTool saveWithin(WorkflowTool tool) {
        int updated = jdbcTemplate.update(
            "UPDATE " + tableName + " SET environment_id = ?, entity_id = ?, name = ?, " +
                    "description = ?, status = ?, draft_arazzo = ?, graph_state = ?, " +
                    "published_mcp_tool_id = ?, created_at = ?, updated_at = ? WHERE id = ?",
            tool.environmentId(),
            tool.entityId(),
            tool.name(),
            tool.description(),
            tool.status().name(),
            tool.draftArazzo(),
            tool.graphState(),
            tool.publishedMcpToolId() == null ? null : tool.publishedMcpToolId().toString(),
            timestamp(tool.createdAt()),
            timestamp(tool.updatedAt()),
            tool.id().toString()
        );
        if (updated == 0) {
            // A key clash on this INSERT surfaces as `DuplicateKeyException`, which `save`
            // translates.
            jdbcTemplate.update(
                "INSERT INTO " + tableName + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                tool.id().toString(),
                tool.environmentId(),
                tool.entityId(),
                tool.name(),
                tool.description(),
                tool.status().name(),
                tool.draftArazzo(),
                tool.graphState(),
                tool.publishedMcpToolId() == null ? null : tool.publishedMcpToolId().toString(),
                timestamp(tool.createdAt()),
                timestamp(tool.updatedAt())
            );
        }
        // Runs on both the update and the insert path, so the side table always matches the tool's
        // current list.
        replaceSourceAuth(tool);
        return tool;
    }

    /**
     * Deletes all side rows for the tool and re-inserts them, storing each list index as
     * `sort_order`. For example, three entries get orders 0, 1 and 2. A null or empty list leaves
     * the tool with no side rows.
     */
    private void replaceSourceAuth(WorkflowTool tool) {
        jdbcTemplate.update(
            "DELETE FROM " + sourceAuthTableName + " WHERE workflow_tool_id = ?",
            tool.id().toString()
        );
        List<WorkflowSourceAuth> sourceAuth = tool.sourceAuth();
        if (sourceAuth == null || sourceAuth.isEmpty()) {
            return;
        }
        for (int i = 0; i < sourceAuth.size(); i++) {
            WorkflowSourceAuth entry = sourceAuth.get(i);
            jdbcTemplate.update(
                "INSERT INTO " + sourceAuthTableName +
                    " (workflow_tool_id, sort_order, source_ref, api_entity_id, auth_profile_id)" +
                    " VALUES (?, ?, ?, ?, ?)",
                tool.id().toString(),
                i,
                entry.sourceRef(),
                entry.apiEntityId(),
                entry.authProfileId() == null ? null : entry.authProfileId().toString()
            );
        }
    }

    @Override
    public Optional<WorkflowTool> findById(String environmentId, UUID id) {
        // Runs the tool query and the side-row query in one transaction.
        return transactionTemplate.execute(status -> findByIdInTransaction(environmentId, id));
    }

    private Optional<WorkflowTool> findByIdInTransaction(String environmentId, UUID id) {
        // Filters on `environment_id` as well, so an id from another environment gives an empty
        // result.
        List<Row> rows = jdbcTemplate.query(
            "SELECT " + COLUMNS + " FROM " + tableName + " WHERE id = ? AND environment_id = ?",
            this::readRow,
            id.toString(),
            environmentId
        );
        return rows.stream()
            .findFirst()
            .map(row -> row.withSourceAuth(loadSourceAuth(row.id())));
    }

    @Override
    public WorkflowToolRepository.Page findByEnvironment(String environmentId, int page, int perPage) {
        return transactionTemplate.execute(status ->
            findByEnvironmentInTransaction(environmentId, page, perPage));
    }

    /**
     * Pages are numbered from 1, and the offset is `(page - 1) * perPage`: page 3 with 20 per page
     * skips 40 rows. The count and the page query are separate statements. Rows sort by newest
     * `updated_at` first, with `id` breaking ties so page boundaries are stable.
     */
    private WorkflowToolRepository.Page findByEnvironmentInTransaction(String environmentId, int page, int perPage) {
        Long total = jdbcTemplate.queryForObject(
            "SELECT COUNT(1) FROM " + tableName + " WHERE environment_id = ?",
            Long.class,
            environmentId);
        List<Row> rows = jdbcTemplate.query(
            "SELECT " + COLUMNS + " FROM " + tableName +
                " WHERE environment_id = ? ORDER BY updated_at DESC, id ASC " +
                paging.clause(perPage, (page - 1) * perPage),
            this::readRow,
            environmentId
        );
        // Loads side rows for the whole page in one IN query. Tools with no side rows get an empty
        // list.
        Map<String, List<WorkflowSourceAuth>> byToolId = loadSourceAuthByToolId(
            rows.stream().map(Row::id).toList());
        List<WorkflowTool> content = rows.stream()
            .map(row -> row.withSourceAuth(byToolId.getOrDefault(row.id(), List.of())))
            .toList();
        // A null count is reported as zero.
        return new WorkflowToolRepository.Page(content, total == null ? 0L : total);
    }

    @Override
    public boolean existsByAuthProfileId(String environmentId, UUID authProfileId) {
        // Counts side rows that reference the profile, joined to tools in the given environment.
        Long count = jdbcTemplate.queryForObject(
            "SELECT COUNT(1) FROM " + sourceAuthTableName + " sa JOIN " + tableName +
                " t ON t.id = sa.workflow_tool_id" +
                " WHERE t.environment_id = ? AND sa.auth_profile_id = ?",
            Long.class,
            environmentId,
            authProfileId.toString()
        );
        return count != null && count > 0;
    }

    @Override
    public void deleteById(String environmentId, UUID id) {
        jdbcTemplate.update(
            "DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?",
            id.toString(),
            environmentId
        );
    }

    @Override
    public List<WorkflowToolRepository.ReferencingTool> findByAuthProfileId(String environmentId, UUID authProfileId) {
        // DISTINCT collapses tools that list the same profile in several entries. `updated_at` is
        // selected so the ORDER BY can use it alongside DISTINCT.
        return jdbcTemplate.query(
            "SELECT DISTINCT t.id, t.name, t.published_mcp_tool_id, t.updated_at" +
                " FROM " + tableName + " t JOIN " + sourceAuthTableName + " sa" +
                " ON t.id = sa.workflow_tool_id" +
                " WHERE t.environment_id = ? AND sa.auth_profile_id = ?" +
                " ORDER BY t.updated_at DESC, t.id ASC",
            (rs, rowNum) -> new WorkflowToolRepository.ReferencingTool(
                UUID.fromString(rs.getString("id")),
                rs.getString("name"),
                uuidOrNull(rs.getString("published_mcp_tool_id"))
            ),
            environmentId,
            authProfileId.toString()
        );
    }

    private List<WorkflowSourceAuth> loadSourceAuth(String toolId) {
        return loadSourceAuthByToolId(List.of(toolId)).getOrDefault(toolId, List.of());
    }

    /**
     * Returns early on an empty list, because `IN ()` is not valid SQL. One placeholder is built
     * per id, for example "?, ?, ?" for three ids. Results sort by tool id, then `sort_order`, so
     * each list is filled in saved order.
     */
    private Map<String, List<WorkflowSourceAuth>> loadSourceAuthByToolId(List<String> toolIds) {
        if (toolIds.isEmpty()) {
            return Map.of();
        }
        String placeholders = String.join(", ", Collections.nCopies(toolIds.size(), "?"));
        String sql = "SELECT workflow_tool_id, source_ref, api_entity_id, auth_profile_id" +
            " FROM " + sourceAuthTableName +
            " WHERE workflow_tool_id IN (" + placeholders + ")" +
            " ORDER BY workflow_tool_id, sort_order";
        Map<String, List<WorkflowSourceAuth>> byToolId = new LinkedHashMap<>();
        jdbcTemplate.query(
            sql,
            (RowCallbackHandler) rs -> byToolId
                .computeIfAbsent(rs.getString("workflow_tool_id"), key -> new ArrayList<>())
                .add(new WorkflowSourceAuth(
                    rs.getString("source_ref"),
                    rs.getString("api_entity_id"),
                    uuidOrNull(rs.getString("auth_profile_id")))),
            toolIds.toArray());
        return byToolId;
    }

    /**
     * `sourceAuth` starts empty here and is filled later through `Row.withSourceAuth`. The raw id
     * string is kept as the key for side-row lookup. `WorkflowToolStatus.valueOf` throws on a
     * stored name that matches no constant.
     */
    private Row readRow(ResultSet rs, int rowNum) throws SQLException {
        return new Row(
            rs.getString("id"),
            WorkflowTool.builder()
                .id(UUID.fromString(rs.getString("id")))
                .environmentId(rs.getString("environment_id"))
                .entityId(rs.getString("entity_id"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .status(WorkflowToolStatus.valueOf(rs.getString("status")))
                .draftArazzo(rs.getString("draft_arazzo"))
                .graphState(rs.getString("graph_state"))
                .sourceAuth(List.of())
                .publishedMcpToolId(uuidOrNull(rs.getString("published_mcp_tool_id")))
                .createdAt(instant(rs.getTimestamp("created_at")))
                .updatedAt(instant(rs.getTimestamp("updated_at")))
                .build()
        );
    }

    /**
     * Pairs the id string of a tool row with the tool built from that row.
     */
    private record Row(String id, WorkflowTool tool) {
        /// Returns a copy of `tool` carrying the loaded `sourceAuth` side-table rows.
        WorkflowTool withSourceAuth(List<WorkflowSourceAuth> sourceAuth) {
            return tool.toBuilder().sourceAuth(sourceAuth).build();
        }
    }

    /**
     * Null-passing converters between JDBC values and domain types.
     */
    private static @Nullable UUID uuidOrNull(@Nullable String value) {
        return value == null ? null : UUID.fromString(value);
    }

    private static @Nullable Timestamp timestamp(@Nullable Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    private static @Nullable Instant instant(@Nullable Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }
}
