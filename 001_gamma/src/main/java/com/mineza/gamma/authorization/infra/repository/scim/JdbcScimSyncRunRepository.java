/*
 * Persists SCIM sync runs in a relational table through Spring's JdbcTemplate, one row per run
 * keyed by id and environment. save first tries an UPDATE of the progress and result columns and
 * falls back to a full INSERT when no row matched, so one call both creates and advances a run.
 * Cancellation and terminal-audit claims are separate conditional UPDATEs whose WHERE clauses test
 * status, so a flag is set only in the right state. Every read shares one column list and one row
 * mapper, and list-valued fields round-trip as JSON through private records that hold enum values
 * by name.
 */
package com.mineza.gamma.authorization.infra.repository.scim;

import com.fasterxml.jackson.core.type.TypeReference;
import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimChangedEntity;
import com.mineza.gamma.authorization.core.scim.model.ScimEntityKind;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSkipReason;
import com.mineza.gamma.authorization.core.scim.model.ScimSkippedUser;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncPhase;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRunFilter;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbc;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcPaging;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * JDBC implementation of {@link ScimSyncRunRepository}. One row per sync run, scoped by environment;
 * {@code save} updates the row in place and inserts it when it does not exist yet. Skipped entries,
 * warnings, changed entries and phases are stored as JSON.
 */
public class JdbcScimSyncRunRepository implements ScimSyncRunRepository {

	/**
	 * Jackson type tokens for the four JSON list columns, built once and reused on every read
	 * because a generic List type cannot be passed as a plain class.
	 */
	private static final TypeReference<List<SkippedUserJson>> SKIPPED = new TypeReference<>() {};
	private static final TypeReference<List<ChangedEntityJson>> CHANGED = new TypeReference<>() {};
	private static final TypeReference<List<String>> WARNINGS = new TypeReference<>() {};
	private static final TypeReference<List<PhaseJson>> PHASES = new TypeReference<>() {};

	/**
	 * Holds 31 columns, and their order is the INSERT's parameter order; insert sizes its
	 * placeholders by splitting this string on commas, so a new column needs a value at the same
	 * position there. terminal_audit_claimed is not listed, so inserts leave it at the column
	 * default and the row mapper never reads it.
	 */
	private static final String COLUMNS = "id, environment_id, connection_id, source, scope, status,"
		+ " triggered_by, started_at, finished_at, deadline, error_message, total, processed, fetched,"
		+ " created_count, updated_count, unchanged_count, skipped, deactivated, fell_back_to_id, skipped_total,"
		+ " skipped_entries, warnings, cancel_requested, mode, since, changed_total, changed_entries,"
		+ " kind, deleted_count, phases";
	// A stable newest-first order for run history: ties on {@code started-at} fall back to the id so
	// paging and "latest" stay deterministic; used in every history/latest query.
	private static final String NEWEST_FIRST = " ORDER BY started_at DESC, id DESC";

	private final JdbcTemplate jdbcTemplate;
	private final AuthzJdbcPaging paging;
	private final String tableName;

	public JdbcScimSyncRunRepository(JdbcTemplate jdbcTemplate, AuthzJdbcPaging paging, String tablePrefix) {
		this.jdbcTemplate = jdbcTemplate;
		this.paging = paging;
		// The prefix is joined into every SQL string as text rather than bound as a parameter; a
		// prefix of "t_" gives the table t_authz_scim_sync_runs.
		this.tableName = tablePrefix + "authz_scim_sync_runs";
	}

	@Override
	public ScimSyncRun save(ScimSyncRun run) {
		// The update leaves cancel_requested and the start-of-run fields untouched, so a cancellation
		// request made after the run was loaded is kept.
		int updated = jdbcTemplate.update("UPDATE " + tableName + " SET status = ?, finished_at = ?, deadline = ?,"
			+ " error_message = ?, total = ?, processed = ?, fetched = ?, created_count = ?, updated_count = ?,"
			+ " unchanged_count = ?, skipped = ?, deactivated = ?, fell_back_to_id = ?, skipped_total = ?,"
			+ " skipped_entries = ?, warnings = ?, changed_total = ?, changed_entries = ?, deleted_count = ?,"
			+ " phases = ? WHERE id = ? AND environment_id = ?",
			run.status().name(), timestamp(run.finishedAt()), timestamp(run.deadline()), run.error(),
			run.total(), run.processed(), run.fetched(), run.created(), run.updated(), run.unchanged(), run.skipped(),
			run.deactivated(), run.fellBackToId(), run.skippedTotal(), writeSkipped(run.skippedEntries()),
			write(run.warnings()), run.changedTotal(), writeChanged(run.changedEntries()), run.deleted(),
			writePhases(run.phases()), run.id(), run.environmentId());
		// Zero rows changed means no row with this id exists in this environment yet; the insert
		// then writes all 31 columns, including cancel_requested and the start-of-run fields that
		// the UPDATE skips.
		if (updated == 0) {
			insert(run);
		}
		return run;
	}

	private void insert(ScimSyncRun run) {
		// Placeholder count comes from COLUMNS, so 31 "?" markers line up with the 31 values below
		// in the same order.
		jdbcTemplate.update("INSERT INTO " + tableName + " (" + COLUMNS + ") VALUES (" +
			AuthzJdbc.placeholders(COLUMNS.split(",").length) + ")",
			run.id(), run.environmentId(), run.connectionId(), run.source(), run.scope().name(), run.status().name(),
			run.triggeredBy(), timestamp(run.startedAt()), timestamp(run.finishedAt()), timestamp(run.deadline()),
			run.error(), run.total(), run.processed(), run.fetched(), run.created(), run.updated(), run.unchanged(),
			run.skipped(), run.deactivated(), run.fellBackToId(), run.skippedTotal(),
			writeSkipped(run.skippedEntries()), write(run.warnings()), run.cancelRequested(),
			run.mode() == null ? null : run.mode().name(), timestamp(run.since()),
			run.changedTotal(), writeChanged(run.changedEntries()), run.kind().name(), run.deleted(),
			writePhases(run.phases()));
	}

	@Override
	public boolean claimTerminalAudit(String environmentId, String runId) {
		// The conditions only match a run that is no longer RUNNING and whose flag is NULL or
		// false; setting it to true makes every later call match zero rows, so for a given row at
		// most one caller sees true.
		int claimed = jdbcTemplate.update("UPDATE " + tableName + " SET terminal_audit_claimed = ? "
			+ "WHERE id = ? AND environment_id = ? AND status <> ? "
			+ "AND (terminal_audit_claimed IS NULL OR terminal_audit_claimed = ?)",
			true, runId, environmentId, ScimSyncStatus.RUNNING.name(), false);
		// True only when this call changed exactly one row; a running, unknown or already-claimed
		// run gives false.
		return claimed == 1;
	}

	@Override
	public boolean requestCancel(String environmentId, String runId) {
		// Only a RUNNING row can be flagged, so an unknown id or a finished run returns false;
		// because save never writes cancel_requested in its UPDATE, the flag outlives later
		// progress saves.
		return jdbcTemplate.update("UPDATE " + tableName + " SET cancel_requested = ? "
			+ "WHERE id = ? AND environment_id = ? AND status = ?",
			true, runId, environmentId, ScimSyncStatus.RUNNING.name()) > 0;
	}

	@Override
	public boolean isCancelRequested(String environmentId, String runId) {
		// A missing row reads as false rather than as an error or an empty result.
		return jdbcTemplate.query("SELECT cancel_requested FROM " + tableName
				+ " WHERE id = ? AND environment_id = ?",
			(rs, rowNum) -> rs.getBoolean("cancel_requested"), runId, environmentId)
			.stream().findFirst().orElse(false);
	}

	@Override
	public Optional<ScimSyncRun> findLatest(String environmentId, String connectionId) {
		// The query has no status filter or row limit; the first row in newest-first order is the
		// latest run of any status.
		return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + tableName
				+ " WHERE environment_id = ? AND connection_id = ?" + NEWEST_FIRST,
			rowMapper(), environmentId, connectionId).stream().findFirst();
	}

	@Override
	public Map<String, ScimSyncRun> findLatestPerConnection(String environmentId) {
		// Window-function: pick rank 1 per connection, so at most one row per connection comes back.
		List<ScimSyncRun> latest = jdbcTemplate.query("SELECT " + COLUMNS + " FROM ("
				+ "SELECT " + COLUMNS + ", ROW_NUMBER() OVER (PARTITION BY connection_id"
				+ NEWEST_FIRST + ") AS rank_in_connection FROM " + tableName
				+ " WHERE environment_id = ?) ranked WHERE rank_in_connection = 1",
			rowMapper(), environmentId);
		// Keys are connection ids, and each connection has at most one rank-1 row; the outer query
		// has no ORDER BY, so iteration order is whatever order the database returns.
		Map<String, ScimSyncRun> byConnection = new LinkedHashMap<>();
		latest.forEach(run -> byConnection.put(run.connectionId(), run));
		return byConnection;
	}

	@Override
	public Optional<ScimSyncRun> findRunning(String environmentId, String connectionId) {
		// If several rows are RUNNING for the connection, the newest one by start time and then id
		// is returned.
		return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + tableName
				+ " WHERE environment_id = ? AND connection_id = ? AND status = ?" + NEWEST_FIRST,
			rowMapper(), environmentId, connectionId, ScimSyncStatus.RUNNING.name()).stream().findFirst();
	}

	@Override
	public PagedResult<ScimSyncRun> findPage(String environmentId, ScimSyncRunFilter filter, Pageable pageable) {
		// A null filter is treated the same as an empty filter, leaving only the environment
		// condition.
		ScimSyncRunFilter f = filter == null ? ScimSyncRunFilter.none() : filter;
		// The WHERE text and its argument list grow in lockstep so each placeholder meets its
		// value; two connection ids and one status append a two-item IN, then a one-item IN, with
		// args [environment, c1, c2, status name].
		StringBuilder where = new StringBuilder("environment_id = ?");
		List<Object> args = new ArrayList<>();
		args.add(environmentId);
		if (f.hasConnectionIds()) {
			where.append(" AND connection_id IN (").append(AuthzJdbc.placeholders(f.connectionIds().size())).append(")");
			args.addAll(f.connectionIds());
		}
		if (f.hasStatuses()) {
			where.append(" AND status IN (").append(AuthzJdbc.placeholders(f.statuses().size())).append(")");
			f.statuses().forEach(status -> args.add(status.name()));
		}
		// The count and the page query share the same WHERE text and arguments, so the total
		// always describes the same filtered set that is being paged.
		Long total = jdbcTemplate.queryForObject("SELECT count(*) FROM " + tableName + " WHERE " + where,
			Long.class, args.toArray());
		// paging.clause turns perPage and skip into the row-limiting SQL appended after the stable
		// ordering.
		List<ScimSyncRun> data = jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + tableName + " WHERE " + where
				+ NEWEST_FIRST + " " + paging.clause(pageable.perPage(), pageable.skip()),
			rowMapper(), args.toArray());
		// A null count is reported as a total of zero.
		return new PagedResult<>(data, total == null ? 0 : total, pageable.page(), pageable.perPage());
	}

	@Override
	public Optional<ScimSyncRun> findById(String environmentId, String runId) {
		return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + tableName
				+ " WHERE environment_id = ? AND id = ?",
			rowMapper(), environmentId, runId).stream().findFirst();
	}

	@Override
	public int deleteByConnection(String environmentId, String connectionId) {
		return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE environment_id = ? AND connection_id = ?",
			environmentId, connectionId);
	}

	@Override
	public int pruneKeepingLatest(String environmentId, String connectionId, int keep) {
		// A negative keep deletes nothing, while keep of zero falls through and deletes every run
		// of the connection.
		if (keep < 0) {
			return 0;
		}
		// Keep the newest {@code keep} runs and drop the rest: find the ids to drop, then delete them
		// in one statement.
		List<String> ids = jdbcTemplate.queryForList("SELECT id FROM " + tableName
				+ " WHERE environment_id = ? AND connection_id = ?" + NEWEST_FIRST,
			String.class, environmentId, connectionId);
		// With five runs and keep of 3, the ids at positions 3 and 4 of the newest-first list, the
		// two oldest runs, are deleted.
		if (ids.size() <= keep) {
			return 0;
		}
		List<String> doomed = ids.subList(keep, ids.size());
		// Argument order mirrors the DELETE: the environment first, then one id for each
		// placeholder in the IN list.
		Object[] args = new Object[doomed.size() + 1];
		args[0] = environmentId;
		for (int i = 0; i < doomed.size(); i++) {
			args[i + 1] = doomed.get(i);
		}
		return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE environment_id = ? AND id IN ("
			+ AuthzJdbc.placeholders(doomed.size()) + ")", args);
	}

	/**
	 * Builds one run per row; scope, status, mode and kind text goes through the enums' parse
	 * helpers rather than valueOf, and JSON columns go through the read helpers below.
	 */
	private RowMapper<ScimSyncRun> rowMapper() {
		return (rs, rowNum) -> ScimSyncRun.builder()
			.id(rs.getString("id"))
			.environmentId(rs.getString("environment_id"))
			.connectionId(rs.getString("connection_id"))
			.source(rs.getString("source"))
			.scope(ScimSyncScope.parseOrBoth(rs.getString("scope")))
			.status(ScimSyncStatus.parseOrTimeout(rs.getString("status")))
			.triggeredBy(rs.getString("triggered_by"))
			.startedAt(rs.getTimestamp("started_at").toInstant())
			.finishedAt(instant(rs, "finished_at"))
			.deadline(rs.getTimestamp("deadline").toInstant())
			.error(rs.getString("error_message"))
			.total(longOrNull(rs, "total"))
			.processed(rs.getLong("processed"))
			.fetched(rs.getLong("fetched"))
			.created(rs.getLong("created_count"))
			.updated(rs.getLong("updated_count"))
			.unchanged(rs.getLong("unchanged_count"))
			.skipped(rs.getLong("skipped"))
			.deactivated(rs.getLong("deactivated"))
			.fellBackToId(rs.getLong("fell_back_to_id"))
			.skippedTotal(rs.getLong("skipped_total"))
			.skippedEntries(readSkipped(rs.getString("skipped_entries")))
			.warnings(read(rs.getString("warnings"), WARNINGS))
			.cancelRequested(rs.getBoolean("cancel_requested"))
			.mode(ScimSyncMode.parseOrNull(rs.getString("mode")))
			.since(instant(rs, "since"))
			.changedTotal(rs.getLong("changed_total"))
			.changedEntries(readChanged(rs.getString("changed_entries")))
			.kind(ScimRunKind.parseOrSync(rs.getString("kind")))
			.deleted(rs.getLong("deleted_count"))
			.phases(readPhases(rs.getString("phases")))
			.build();
	}

	/**
	 * A SQL NULL timestamp becomes a null Instant, as for finished_at before a run ends or since
	 * when no watermark was set.
	 */
	private static @Nullable Instant instant(ResultSet rs, String column) throws SQLException {
		Timestamp ts = rs.getTimestamp(column);
		return ts == null ? null : ts.toInstant();
	}

	/**
	 * getLong returns 0 for SQL NULL, so wasNull, checked straight after the read, separates an
	 * unknown total from a real zero; the other counters read NULL as 0.
	 */
	private static @Nullable Long longOrNull(ResultSet rs, String column) throws SQLException {
		long v = rs.getLong(column);
		return rs.wasNull() ? null : v;
	}

	/**
	 * Null passes through as null, so optional instants are bound as SQL NULL.
	 */
	private static @Nullable Timestamp timestamp(@Nullable Instant instant) {
		return instant == null ? null : Timestamp.from(instant);
	}

	/**
	 * JSON shapes for the list columns keep enum values as their names, so the stored text depends
	 * only on these records and the enum constant names.
	 */
	private record SkippedUserJson(String scimId, String entityId, String reason, String ownerSource) {}

	private record ChangedEntityJson(String entityId, String kind, String displayName, String reason) {}

	private record PhaseJson(String kind, long total, long processed) {}

	/**
	 * Each phase becomes a kind name with its total and processed counts, written as one JSON
	 * array.
	 */
	private static String writePhases(List<ScimSyncPhase> phases) {
		return write(phases.stream().map(p -> new PhaseJson(p.kind().name(), p.total(), p.processed())).toList());
	}

	/**
	 * Kind names are turned back through ScimEntityKind.parseOrUser; a NULL or blank column gives
	 * an empty list via read.
	 */
	private static List<ScimSyncPhase> readPhases(String json) {
		return read(json, PHASES).stream()
			.map(p -> new ScimSyncPhase(ScimEntityKind.parseOrUser(p.kind()), p.total(), p.processed()))
			.toList();
	}

	/**
	 * Skip reasons are stored by enum name alongside the SCIM id, entity id and owner source.
	 */
	private static String writeSkipped(List<ScimSkippedUser> entries) {
		return write(entries.stream()
			.map(e -> new SkippedUserJson(e.scimId(), e.entityId(), e.reason().name(), e.ownerSource()))
			.toList());
	}

	/**
	 * Reason names are parsed back through ScimSkipReason.parseOrInvalidId.
	 */
	private static List<ScimSkippedUser> readSkipped(String json) {
		return read(json, SKIPPED).stream()
			.map(e -> new ScimSkippedUser(e.scimId(), e.entityId(), ScimSkipReason.parseOrInvalidId(e.reason()),
				e.ownerSource()))
			.toList();
	}

	/**
	 * Stores the entity kind and change reason by enum name, together with the entity id and
	 * display name.
	 */
	private static String writeChanged(List<ScimChangedEntity> entries) {
		return write(entries.stream()
			.map(e -> new ChangedEntityJson(e.entityId(), e.kind().name(), e.displayName(), e.reason().name()))
			.toList());
	}

	/**
	 * Kind and reason names are parsed back through ScimEntityKind.parseOrUser and
	 * ScimChangeReason.parseOrUpdated.
	 */
	private static List<ScimChangedEntity> readChanged(String json) {
		return read(json, CHANGED).stream()
			.map(e -> new ScimChangedEntity(e.entityId(), ScimEntityKind.parseOrUser(e.kind()), e.displayName(),
				ScimChangeReason.parseOrUpdated(e.reason())))
			.toList();
	}

	/**
	 * Any serialisation failure becomes an unchecked IllegalStateException that keeps the cause,
	 * so the JDBC calls above need no checked exception handling.
	 */
	private static String write(Object value) {
		try {
			return AuthzJdbc.JSON.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to serialise a sync run field", e);
		}
	}

	/**
	 * A NULL or blank column reads as an empty list instead of failing; malformed JSON is wrapped
	 * in IllegalStateException, which aborts the whole row mapping.
	 */
	private static <T> List<T> read(String json, TypeReference<List<T>> type) {
		if (json == null || json.isBlank()) {
			return List.of();
		}
		try {
			return AuthzJdbc.JSON.readValue(json, type);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read a sync run field", e);
		}
	}
}
