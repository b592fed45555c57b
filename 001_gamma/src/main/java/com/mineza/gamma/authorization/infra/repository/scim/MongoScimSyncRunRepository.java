package com.mineza.gamma.authorization.infra.repository.scim;

import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRunFilter;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Mongo store of SCIM sync runs. Every read, update and delete also matches environmentId, so a
 * run id taken from one environment never reaches another environment's run.
 */
@AllArgsConstructor
public class MongoScimSyncRunRepository implements ScimSyncRunRepository {

    private final MongoOperations mongo;

    /**
     * Runs once when the bean is initialised. Calling ensureIndex again with an identical
     * definition leaves the existing index in place.
     */
    @PostConstruct
    void ensureIndexes() {
        IndexOperations ops = mongo.indexOps(ScimSyncRunMongo.class);
        // Serves the newestFirst query (environmentId + connectionId, startedAt desc), which
        // findLatest, findRunning and pruneKeepingLatest use.
        ops.ensureIndex(
            new Index()
                .on("environmentId", Sort.Direction.ASC)
                .on("connectionId", Sort.Direction.ASC)
                .on("startedAt", Sort.Direction.DESC)
                .named("e1_c1_s-1")
        );
        // Walks an environment's runs newest-first across all connections. The
        // trailing _id matches the repository's stable (startedAt desc, _id desc)
        // order, so runs sharing a startedAt page deterministically.
        ops.ensureIndex(
            new Index()
                .on("environmentId", Sort.Direction.ASC)
                .on("startedAt", Sort.Direction.DESC)
                .on("_id", Sort.Direction.DESC)
                .named("e1_s-1_i-1")
        );
    }

    @Override
    public ScimSyncRun save(ScimSyncRun run) {
        // Upsert on the full key (id + environmentId) rather than a bare save(),
        // so a colliding id cannot replace another environment's run. Only the
        // mutable run fields are $set here; the cancelRequested flag is
        // $setOnInsert in toUpdate on a run's first persist, and the
        // terminalAuditClaimed flag is never written by save at all (see
        // claimTerminalAudit), so neither can overwrite a value set concurrently.
        mongo.upsert(
            new Query(Criteria.where("_id").is(run.id()).and("environmentId").is(run.environmentId())),
            ScimSyncRunDocumentMapper.toUpdate(ScimSyncRunDocumentMapper.toDocument(run)),
            ScimSyncRunMongo.class
        );
        // Returns the argument as given; nothing is read back from the store.
        return run;
    }

    @Override
    public boolean claimTerminalAudit(String environmentId, String runId) {
        // Atomically claim a run's terminal audit event: set the flag only where
        // it is not yet set and the run is terminal, so of several callers
        // concurrently observing the same run exactly one matches and wins the
        // claim. Carrying the status predicate and the flag in a single
        // updateFirst is what makes this a compare-and-set.
        Query query = new Query(
            Criteria.where("_id").is(runId)
                .and("environmentId").is(environmentId)
                .and("status").ne(ScimSyncStatus.RUNNING.name())
                .and("terminalAuditClaimed").ne(Boolean.TRUE)
        );
        // ne(TRUE) also matches documents where the flag is absent or null, which is how every run
        // written only by save looks. The first caller gets a modified count of 1; later callers
        // find TRUE and get 0.
        return mongo
            .updateFirst(query, new Update().set("terminalAuditClaimed", Boolean.TRUE), ScimSyncRunMongo.class)
            .getModifiedCount() == 1;
    }

    /**
     * A repeated cancel on a run already flagged modifies nothing, so it returns false even though
     * the run is still running.
     */
    @Override
    public boolean requestCancel(String environmentId, String runId) {
        // Matches nothing when the run is unknown, belongs to another
        // environment, or is no longer running, so a stale cancel is a no-op.
        Query query = new Query(
            Criteria.where("_id")
                .is(runId)
                .and("environmentId")
                .is(environmentId)
                .and("status")
                .is(ScimSyncStatus.RUNNING.name())
        );
        // Flip only the cooperative flag; the runner observes it and stops itself.
        return mongo
            .updateFirst(query, new Update().set("cancelRequested", true), ScimSyncRunMongo.class)
            .getModifiedCount() > 0;
    }

    @Override
    public boolean isCancelRequested(String environmentId, String runId) {
        // False for an unknown run or one in another environment, as well as when no cancel was
        // asked. Once set, the flag stays: save only $setOnInsert's it, so it never clears it.
        Query query = new Query(
            Criteria.where("_id").is(runId).and("environmentId").is(environmentId).and("cancelRequested").is(true)
        );
        return mongo.exists(query, ScimSyncRunMongo.class);
    }

    @Override
    public Optional<ScimSyncRun> findLatest(String environmentId, String connectionId) {
        // newestFirst's sort makes findOne return the greatest startedAt, with _id breaking ties.
        // Empty when the connection has no runs in this environment.
        return Optional.ofNullable(mongo.findOne(newestFirst(environmentId, connectionId), ScimSyncRunMongo.class)).map(ScimSyncRunDocumentMapper::toDomain);
    }

    @Override
    public Map<String, ScimSyncRun> findLatestPerConnection(String environmentId) {
        // Stable sort (startedAt desc, then id desc for runs sharing a millisecond)
        // so $group's first(ROOT) deterministically picks the same newest run per
        // connection on every call.
        Aggregation aggregation = Aggregation.newAggregation(
            Aggregation.match(Criteria.where("environmentId").is(environmentId)),
            Aggregation.sort(Sort.by(Sort.Direction.DESC, "startedAt").and(Sort.by(Sort.Direction.DESC, "id"))),
            Aggregation.group("connectionId").first(Aggregation.ROOT).as("run"),
            Aggregation.replaceRoot("run")
        );
        // Keyed by connectionId. Connections without runs are absent, so an empty map means the
        // environment has no runs at all.
        Map<String, ScimSyncRun> latest = new LinkedHashMap<>();
        for (ScimSyncRunMongo document : mongo.aggregate(aggregation, ScimSyncRunMongo.class, ScimSyncRunMongo.class)) {
            ScimSyncRun run = ScimSyncRunDocumentMapper.toDomain(document);
            latest.put(run.connectionId(), run);
        }
        return latest;
    }

    @Override
    public Optional<ScimSyncRun> findRunning(String environmentId, String connectionId) {
        // If several runs of the connection are RUNNING, the newest one is returned.
        Query query = newestFirst(environmentId, connectionId).addCriteria(Criteria.where("status").is(ScimSyncStatus.RUNNING.name()));
        return Optional.ofNullable(mongo.findOne(query, ScimSyncRunMongo.class)).map(ScimSyncRunDocumentMapper::toDomain);
    }

    @Override
    public PagedResult<ScimSyncRun> findPage(String environmentId, ScimSyncRunFilter filter, Pageable pageable) {
        // A null filter means no filtering.
        ScimSyncRunFilter f = filter == null ? ScimSyncRunFilter.none() : filter;
        Query query = new Query(Criteria.where("environmentId").is(environmentId));
        if (f.hasConnectionIds()) {
            query.addCriteria(Criteria.where("connectionId").in(f.connectionIds()));
        }
        if (f.hasStatuses()) {
            query.addCriteria(Criteria.where("status").in(f.statuses().stream().map(Enum::name).toList()));
        }
        // Counted before sort, skip and limit are applied, so total is the full match count.
        // Example: 45 matches, perPage 20, skip 40 gives total 45 and 5 rows of data.
        long total = mongo.count(query, ScimSyncRunMongo.class);
        // Stable sort (startedAt desc, _id desc): without the unique _id
        // tie-break, runs sharing a startedAt come back in arbitrary order, so
        // consecutive pages could repeat a row and hide another.
        query
            .with(Sort.by(Sort.Direction.DESC, "startedAt").and(Sort.by(Sort.Direction.DESC, "_id")))
            .skip(pageable.skip())
            .limit(pageable.perPage());
        List<ScimSyncRun> data = mongo
            .find(query, ScimSyncRunMongo.class)
            .stream()
            .map(ScimSyncRunDocumentMapper::toDomain)
            .toList();
        return new PagedResult<>(data, total, pageable.page(), pageable.perPage());
    }

    @Override
    public Optional<ScimSyncRun> findById(String environmentId, String runId) {
        // _id + environmentId: tenant safety lives in the environmentId leg,
        // exactly the save() key above.
        Query query = new Query(Criteria.where("_id").is(runId).and("environmentId").is(environmentId));
        return Optional.ofNullable(mongo.findOne(query, ScimSyncRunMongo.class)).map(ScimSyncRunDocumentMapper::toDomain);
    }

    @Override
    public int deleteByConnection(String environmentId, String connectionId) {
        // No status filter, so running runs are removed too. Returns the number removed.
        Query query = new Query(Criteria.where("environmentId").is(environmentId).and("connectionId").is(connectionId));
        return (int) mongo.remove(query, ScimSyncRunMongo.class).getDeletedCount();
    }

    @Override
    public int pruneKeepingLatest(String environmentId, String connectionId, int keep) {
        // keep is the number of newest runs to retain. A negative keep deletes nothing, while 0
        // deletes every run of the connection.
        if (keep < 0) {
            return 0;
        }
        // Two steps: resolve the ids beyond the newest `keep` runs, then delete
        // them scoped to the environment.
        List<String> doomed = mongo
            .find(newestFirst(environmentId, connectionId).skip(keep), ScimSyncRunMongo.class)
            .stream()
            .map(ScimSyncRunMongo::id)
            .toList();
        // Example: 12 runs and keep 10 give skip(10), so the 2 oldest ids are listed and 2 is
        // returned. A run saved between this find and the remove is not in the list and survives.
        if (doomed.isEmpty()) {
            return 0;
        }
        // Deletion is scoped to environmentId again, not only to the resolved ids.
        Query query = new Query(Criteria.where("_id").in(doomed).and("environmentId").is(environmentId));
        return (int) mongo.remove(query, ScimSyncRunMongo.class).getDeletedCount();
    }

    /**
     * Shared query for one connection's runs: startedAt desc, then _id desc, so runs with equal
     * startedAt order the same on every call.
     */
    private static Query newestFirst(String environmentId, String connectionId) {
        return new Query(Criteria.where("environmentId").is(environmentId).and("connectionId").is(connectionId)).with(
            Sort.by(Sort.Direction.DESC, "startedAt").and(Sort.by(Sort.Direction.DESC, "_id"))
        );
    }
}
