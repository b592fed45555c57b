package com.mineza.gamma.authorization.infra.repository.scim;

import com.mineza.gamma.authorization.core.scim.exception.ScimSlugAlreadyUsedException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * MongoDB implementation of {@link ScimConnectionRepository}. It persists the {@link ScimConnection}
 * as a document keyed by {@code _id} and carrying its {@code environmentId}. The per-environment
 * {@code slug} has a unique index.
 */
@AllArgsConstructor
public class MongoScimConnectionRepository implements ScimConnectionRepository {

	private final MongoOperations mongo;

	/**
	 * The index is unique per (environmentId, slug), so the same slug may appear in different
	 * environments.
	 */
	@PostConstruct
	void ensureIndexes() {
		mongo.indexOps(ScimConnectionMongo.class).ensureIndex(new Index()
			.on("environmentId", Sort.Direction.ASC)
			.on("slug", Sort.Direction.ASC)
			.named("e1_slug1")
			.unique());
	}

	@Override
	public ScimConnection save(ScimConnection connection) {
		try {
			mongo.save(ScimConnectionDocumentMapper.toDocument(connection));
			return connection;
		} catch (DuplicateKeyException e) {
			// (environmentId, slug) is the unique index; a second connection with the same slug is a conflict.
			throw new ScimSlugAlreadyUsedException(connection.environmentId(), connection.slug());
		}
	}

	@Override
	public Optional<ScimConnection> findById(String environmentId, String id) {
		// Matching on environment as well means an id from another environment is not found.
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		return Optional.ofNullable(mongo.findOne(query, ScimConnectionMongo.class))
			.map(ScimConnectionDocumentMapper::toDomain);
	}

	@Override
	public List<ScimConnection> findAll(String environmentId) {
		// The secondary _id sort keeps order stable among connections with the same name.
		Query query = new Query(Criteria.where("environmentId").is(environmentId))
			.with(Sort.by(Sort.Direction.ASC, "name").and(Sort.by(Sort.Direction.ASC, "_id")));
		return mongo.find(query, ScimConnectionMongo.class).stream().map(ScimConnectionDocumentMapper::toDomain).toList();
	}

	@Override
	public List<ScimConnection> findScheduled() {
		// Only enabled connections that have a cron expression.
		Query query = new Query(Criteria.where("enabled").is(true).and("cron").ne(null))
			.with(Sort.by(Sort.Direction.ASC, "_id"));
		// This spans every environment; the _id sort gives a stable order.
		return mongo.find(query, ScimConnectionMongo.class).stream().map(ScimConnectionDocumentMapper::toDomain).toList();
	}

	@Override
	public boolean deleteById(String environmentId, String id) {
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		// Returns false when nothing matched, including an id that belongs to another environment.
		return mongo.remove(query, ScimConnectionMongo.class).getDeletedCount() > 0;
	}

	@Override
	public boolean markSynced(String environmentId, String connectionId, Instant expectedUpdatedAt,
							  @Nullable Instant syncedUpTo, boolean lastModifiedFrozen, @Nullable Instant lastFullSyncAt) {
		// Optimistic check against the {@code updated-at} snapshot the run started from, so a concurrent
		// edit of the connection is not overwritten — the watermark lands only if nothing changed since.
		Query query = new Query(Criteria.where("_id").is(connectionId)
			.and("environmentId").is(environmentId)
			.and("updatedAt").is(expectedUpdatedAt));
		// With nothing to record, no write happens and the result only says whether the updatedAt
		// snapshot still matches.
		if (syncedUpTo == null && !lastModifiedFrozen && lastFullSyncAt == null) {
			// Nothing to record — still report whether the connection was unchanged since the snapshot.
			return mongo.exists(query, ScimConnectionMongo.class);
		}
		Update update = new Update();
		// Freezing takes precedence: a syncedUpTo passed alongside it is ignored and the watermark
		// is cleared.
		if (lastModifiedFrozen) {
			// A frozen lastModified clears the watermark and records the freeze.
			update.set("syncedUpTo", null);
			update.set("lastModifiedFrozen", true);
		} else if (syncedUpTo != null) {
			update.set("syncedUpTo", syncedUpTo);
		}
		if (lastFullSyncAt != null) {
			update.set("lastFullSyncAt", lastFullSyncAt);
		}
		// Uses the matched count, not the modified count, so rewriting identical values still
		// reports success.
		return mongo.updateFirst(query, update, ScimConnectionMongo.class).getMatchedCount() > 0;
	}

	@Override
	public void clearSyncedUpTo(String environmentId, String connectionId) {
		Query query = new Query(Criteria.where("_id").is(connectionId).and("environmentId").is(environmentId));
		// There is no updatedAt check here, and a missing connection is ignored silently.
		mongo.updateFirst(query, new Update().set("syncedUpTo", null), ScimConnectionMongo.class);
	}

	@Override
	public boolean recordDiscovery(String environmentId, String connectionId, Instant expectedUpdatedAt,
								   ScimProviderDiscovery discovery) {
		// Optimistic check against the {@code updated-at} snapshot so a concurrent edit of the connection
		// is not overwritten by a discovery result obtained before it.
		Query query = new Query(Criteria.where("_id").is(connectionId)
			.and("environmentId").is(environmentId)
			.and("updatedAt").is(expectedUpdatedAt));
		// Replaces the whole discovery sub-document.
		Update update = new Update().set("discovery", ScimConnectionDocumentMapper.toDiscoveryDocument(discovery));
		// False means the connection changed or vanished since the snapshot, and the discovery
		// result is not stored.
		return mongo.updateFirst(query, update, ScimConnectionMongo.class).getMatchedCount() > 0;
	}
}
