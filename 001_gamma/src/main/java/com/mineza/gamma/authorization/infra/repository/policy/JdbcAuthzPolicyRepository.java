/*
 * Stores authorization policies in two JDBC tables whose names share a configurable prefix: one
 * row per policy, plus one row per target in a side table, both keyed by policy id and environment
 * id. save upserts the policy row and rewrites its targets in one transaction. Every read goes
 * through queryPolicies, which left-joins the targets and folds the joined rows back into one
 * policy per id. findPage counts matching rows and pages over bare ids first, then loads the full
 * policies for those ids.
 */
package com.mineza.gamma.authorization.infra.repository.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbc;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcPaging;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzPolicyFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcAuthzPolicyRepository implements AuthzPolicyRepository {

    private static final String COLUMNS =
        "id, name, kind, policy_type, entity_id, policy_text, status, environment_id, created_at, updated_at";

    /**
     * Prefixes each column with the p alias so the joined query does not clash with the targets
     * table's environment_id; "id, name" becomes "p.id, p.name". The replace works only because
     * COLUMNS separates names with exactly a comma and a space.
     */
    private static final String SELECT_COLUMNS =
        "p." + COLUMNS.replace(", ", ", p.");

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactions;
    private final AuthzJdbcPaging paging;
    private final String tableName;
    private final String targetsTable;

    public JdbcAuthzPolicyRepository(JdbcTemplate jdbcTemplate, TransactionTemplate transactions, AuthzJdbcPaging paging, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactions = transactions;
        this.paging = paging;
        this.tableName = tablePrefix + "authz_policies";
        this.targetsTable = tablePrefix + "authz_policy_targets";
    }

    @Override
    public AuthzPolicy save(AuthzPolicy policy) {
        // Update runs first and insert only when no row matched, so save acts as an upsert keyed
        // by id and environment; the transaction commits the policy row and its target rows
        // together or not at all.
        transactions.executeWithoutResult(status -> {
            if (updateRow(policy) == 0) {
                insertRow(policy);
            }
            replaceTargets(policy);
        });
        return policy;
    }

    private int updateRow(AuthzPolicy policy) {
        // created_at is overwritten with the value carried by the policy, so callers must pass the
        // original creation time. Kind and status are stored by enum name, which readRow parses
        // back with valueOf; a null policy type is stored as NULL.
        return jdbcTemplate.update("UPDATE " + tableName
                + " SET name = ?, kind = ?, policy_type = ?, entity_id = ?, policy_text = ?, status = ?, created_at = ?, updated_at = ?"
                + " WHERE id = ? AND environment_id = ?",
            policy.name(),
            policy.kind().name(),
            policy.policyType() == null ? null : policy.policyType().name(),
            policy.entityId(),
            policy.policyText(),
            policy.status().name(),
            Timestamp.from(policy.createdAt()),
            Timestamp.from(policy.updatedAt()),
            policy.id(),
            policy.environmentId()
        );
    }

    private void insertRow(AuthzPolicy policy) {
        jdbcTemplate.update("INSERT INTO " + tableName + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            policy.id(),
            policy.name(),
            policy.kind().name(),
            policy.policyType() == null ? null : policy.policyType().name(),
            policy.entityId(),
            policy.policyText(),
            policy.status().name(),
            policy.environmentId(),
            Timestamp.from(policy.createdAt()),
            Timestamp.from(policy.updatedAt())
        );
    }

    /**
     * Delete then reinsert, so the stored targets exactly match the policy's current set,
     * including removal of targets dropped since the last save; an empty set leaves no rows and
     * skips the batch.
     */
    private void replaceTargets(AuthzPolicy policy) {
        jdbcTemplate.update("DELETE FROM " + targetsTable + " WHERE policy_id = ? AND environment_id = ?", policy.id(), policy.environmentId());
        List<Object[]> rows = policy.targets().stream()
            .map(target -> new Object[] { policy.id(), policy.environmentId(), target })
            .toList();
        if (!rows.isEmpty()) {
            jdbcTemplate.batchUpdate("INSERT INTO " + targetsTable + " (policy_id, environment_id, target) VALUES (?, ?, ?)", rows);
        }
    }

    @Override
    public Optional<AuthzPolicy> findById(String environmentId, String id) {
        // Because queryPolicies folds joined rows per id, a policy with many targets still yields
        // at most one result here.
        return queryPolicies("p.id = ? AND p.environment_id = ?", id, environmentId).stream().findFirst();
    }

    @Override
    public List<AuthzPolicy> findAll(String environmentId) {
        return queryPolicies("p.environment_id = ?", environmentId);
    }

    @Override
    public List<AuthzPolicy> findByKind(String environmentId, AuthzPolicyKind kind) {
        return queryPolicies("p.environment_id = ? AND p.kind = ?", environmentId, kind.name());
    }

    @Override
    public List<AuthzPolicy> findByEntityId(String environmentId, String entityId) {
        return queryPolicies("p.environment_id = ? AND p.entity_id = ?", environmentId, entityId);
    }

    @Override
    public List<AuthzPolicy> findByTarget(String environmentId, String target) {
        // A null or blank target returns an empty list without querying.
        if (target == null || target.isBlank()) {
            return List.of();
        }
        // EXISTS filters on the target without narrowing the join, so each matched policy still
        // comes back with all of its targets, not only the searched one. environmentId is bound
        // twice, once per placeholder.
        return queryPolicies(
            "p.environment_id = ? AND EXISTS (SELECT 1 FROM " + targetsTable + " x WHERE x.policy_id = p.id AND x.environment_id = ? AND x.target = ?)",
            environmentId,
            environmentId,
            target
        );
    }

    @Override
    public boolean deleteById(String environmentId, String id) {
        return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?", id, environmentId) > 0;
    }

    @Override
    public PagedResult<AuthzPolicy> findPage(String environmentId, AuthzPolicyFilter filter, Pageable pageable) {
        // A null filter means no kind or status restriction.
        AuthzPolicyFilter f = filter == null ? AuthzPolicyFilter.none() : filter;
        StringBuilder where = new StringBuilder("environment_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(environmentId);
        if (f.kind() != null) {
            where.append(" AND kind = ?");
            args.add(f.kind().name());
        }
        if (f.status() != null) {
            where.append(" AND status = ?");
            args.add(f.status().name());
        }
        // The count uses the same where clause and arguments as the id query, so total reflects
        // the filtered set; a null count is reported as 0.
        Long total = jdbcTemplate.queryForObject(
            "SELECT count(*) FROM " + tableName + " WHERE " + where, Long.class, args.toArray()
        );
        // Paging runs on bare ids rather than the joined query, because the join yields one row
        // per target and a limit there would count targets instead of policies. Ordering by id
        // keeps pages stable and matches the ORDER BY p.id in queryPolicies, so the loaded data
        // keeps page order.
        List<String> ids = jdbcTemplate.queryForList(
            "SELECT id FROM " + tableName + " WHERE " + where + " ORDER BY id " + paging.clause(pageable.perPage(), pageable.skip()),
            String.class,
            args.toArray()
        );
        // Returning early avoids building an IN clause with no placeholders.
        if (ids.isEmpty()) {
            return new PagedResult<>(List.of(), total == null ? 0L : total.longValue(), pageable.page(), pageable.perPage());
        }
        // The environment id comes first to match the first placeholder, followed by one argument
        // per id; three ids give [env, a, b, c] for the placeholders built from ids.size().
        Object[] pageArgs = Stream
            .concat(Stream.of(environmentId), ids.stream())
            .toArray();
        List<AuthzPolicy> data = queryPolicies(
            "p.environment_id = ? AND p.id IN (" + AuthzJdbc.placeholders(ids.size()) + ")",
            pageArgs
        );
        return new PagedResult<>(data, total == null ? 0L : total.longValue(), pageable.page(), pageable.perPage());
    }

    /**
     * whereClause must qualify columns with p, since both joined tables have id-like and
     * environment_id columns.
     */
    private List<AuthzPolicy> queryPolicies(String whereClause, Object... args) {
        return jdbcTemplate.query(
            "SELECT " + SELECT_COLUMNS + ", t.target FROM " + tableName + " p"
                + " LEFT JOIN " + targetsTable + " t ON t.policy_id = p.id AND t.environment_id = p.environment_id"
                + " WHERE " + whereClause + " ORDER BY p.id",
            rs -> {
                // One result row per target; fold them into a single policy per id
                Map<String, Row> rows = new LinkedHashMap<>();
                while (rs.next()) {
                    String id = rs.getString("id");
                    // LinkedHashMap keeps first-seen order, which with ORDER BY p.id yields
                    // policies in id order.
                    Row row = rows.get(id);
                    if (row == null) {
                        // Policy columns are read only from the first row of each id; later rows
                        // for the same id contribute only their target.
                        row = readRow(rs);
                        rows.put(id, row);
                    }
                    String target = rs.getString("target");
                    // A null target comes from the left join when a policy has no targets, so such
                    // a policy still appears, with an empty set.
                    if (target != null) {
                        row.targets().add(target);
                    }
                }
                return rows.values().stream().map(Row::toDomain).toList();
            },
            args
        );
    }

    /**
     * Keeps the stored entity id and type as raw strings so identity defaults are applied once, at
     * conversion; the targets set stays mutable while rows are folded.
     */
    private record Row(
        String id,
        String name,
        AuthzPolicyKind kind,
        String storedEntityId,
        String storedPolicyType,
        String policyText,
        AuthzPolicyStatus status,
        String environmentId,
        Instant createdAt,
        Instant updatedAt,
        Set<String> targets
    ) {
        /**
         * The stored type name is parsed with valueOf, which throws IllegalArgumentException for
         * unknown names, before PolicyIdentityDefaults decides the final type.
         */
        AuthzPolicy toDomain() {
            return new AuthzPolicy(
                id,
                name,
                kind,
                PolicyIdentityDefaults.policyType(
                    storedEntityId,
                    storedPolicyType == null ? null : AuthzPolicyType.valueOf(storedPolicyType)
                ),
                PolicyIdentityDefaults.entityId(storedEntityId, name, id),
                policyText,
                status,
                environmentId,
                createdAt,
                updatedAt,
                targets
            );
        }
    }

    /**
     * Kind and status are parsed with valueOf; targets start empty and are filled by the caller's
     * fold loop.
     */
    private Row readRow(ResultSet rs) throws SQLException {
        return new Row(
            rs.getString("id"),
            rs.getString("name"),
            AuthzPolicyKind.valueOf(rs.getString("kind")),
            rs.getString("entity_id"),
            rs.getString("policy_type"),
            rs.getString("policy_text"),
            AuthzPolicyStatus.valueOf(rs.getString("status")),
            rs.getString("environment_id"),
            rs.getTimestamp("created_at").toInstant(),
            rs.getTimestamp("updated_at").toInstant(),
            new LinkedHashSet<>()
        );
    }
}
