/*
 * Rewrites the entityId of each policy whose value is not in slug form to a slug identity that
 * AuthzPolicyEntityId builds from the policy's name and _id, kept unique within its environment.
 * It first loads every slug-form identity into an in-memory set keyed by environment. It then
 * streams the other policies in _id order, picks a free identity for each and adds it to that set,
 * so later policies in the same run see it. Writes go out in unordered bulk batches of 500.
 * Unique-index clashes are logged and skipped rather than failing the run.
 */
package com.mineza.gamma.authorization.infra.upgrade;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;
import com.mineza.gamma.authorization.domain.AuthzPolicyEntityId;
import com.mineza.gamma.authorization.infra.repository.policy.LegacyPolicyBinding;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.bson.Document;
import org.slf4j.Logger;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.BulkOperationException;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Migration for policies whose identity is not yet the policy slug.
 *
 * For each scope, the policy <code>entityId</code> becomes <code>policy.&lt;slug&gt;</code>, kept unique within the scope
 * by deduplication (see {@link AuthzPolicyEntityId}).
 *
 * A policy may carry no {@code policyType} field: in that case it is derived from the historical
 * {@code policy.<TYPE>.} identity before the entityId is rewritten. Idempotent: the guard never rewrites an entityId
 * already carried in the slug form.
 */
public class AuthzPolicyEntityIdUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzPolicyEntityIdUpgrader.class);

    static final int ORDER = 660;

    private static final String COLLECTION = "authz_policies";
    private static final int BATCH_SIZE = 500;

    private final MongoOperations mongo;
    private final String collectionPrefix;

    public AuthzPolicyEntityIdUpgrader(final MongoOperations mongo, final String collectionPrefix) {
        this.mongo = mongo;
        this.collectionPrefix = collectionPrefix == null ? "" : collectionPrefix;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public String identifier() {
        return "authz-policy-entityid-identity-v1";
    }

    @Override
    public boolean upgrade() {
        try {
            final int migrated = rewriteEntityIds();
            if (migrated > 0) {
                log.info("authz policy entityId migration: rewrote {} policy entityId(s) to the policy.<slug> identity", migrated);
            }
            return true;
        } catch (final RuntimeException e) {
            log.error("authz policy entityId migration failed; will retry on the next start", e);
            return false;
        }
    }

    private int rewriteEntityIds() {
        final String collection = collectionPrefix + COLLECTION;
        // Built before streaming starts and then extended by rewriteOf, so the first rewrite
        // already avoids the stored identities and later ones avoid those chosen earlier in this
        // run.
        final Set<String> taken = takenEntityIds(collection);
        // Example: policy.orders-v2 is skipped, while policy.ACCESS.read is selected because of
        // the upper case and the second dot; $not also matches policies with no entityId. Sorting
        // by _id makes the order fixed, so it is reproducible which of two same-named policies
        // gets the base identity.
        final Query query = new Query(Criteria.where("entityId").not().regex("^policy\\.[a-z0-9_-]+$"))
            .with(Sort.by(Sort.Direction.ASC, "_id"));
        // The projection keeps only the fields rewriteOf reads; MongoDB returns _id by default.
        query.fields().include("name").include("entityId").include("policyType").include("environmentId");
        // Rewrite while streaming, in batches, rather than loading every policy at once.
        int migrated = 0;
        final List<EntityIdRewrite> batch = new ArrayList<>(BATCH_SIZE);
        // try-with-resources closes the server cursor even when a flush throws.
        try (final Stream<Document> policies = mongo.stream(query, Document.class, collection)) {
            for (final Iterator<Document> cursor = policies.iterator(); cursor.hasNext(); ) {
                batch.add(rewriteOf(cursor.next(), taken));
                // Example: 1,200 matching policies give two flushes of 500 inside the loop, and
                // the remaining 200 are flushed on the return line.
                if (batch.size() >= BATCH_SIZE) {
                    migrated += flush(collection, batch);
                    batch.clear();
                }
            }
        }
        // Flushes the remainder; an empty batch returns 0 without touching the database.
        return migrated + flush(collection, batch);
    }

    /**
     * Every slug-form identity already held within a scope, so a free identity is known before writing.
     */
    private Set<String> takenEntityIds(final String collection) {
        // Uses the same pattern that the rewrite query negates, so each policy is either counted
        // as taken or rewritten, never both.
        final Query query = new Query(Criteria.where("entityId").regex("^policy\\.[a-z0-9_-]+$"));
        query.fields().include("entityId").include("environmentId");
        final Set<String> taken = new HashSet<>();
        for (final Document policy : mongo.find(query, Document.class, collection)) {
            taken.add(takenKey(policy.getString("environmentId"), policy.getString("entityId")));
        }
        return taken;
    }

    /** Scope-prefixed so two environments may legitimately hold the same identity. */
    private static String takenKey(final String environmentId, final String entityId) {
        // Example: env1|policy.orders. A missing environmentId yields the prefix null|, and it
        // does so consistently in both places that build keys.
        return environmentId + "|" + entityId;
    }

    private EntityIdRewrite rewriteOf(final Document policy, final Set<String> taken) {
        final Object id = policy.get("_id");
        final String environmentId = policy.getString("environmentId");
        final String base = AuthzPolicyEntityId.of(policy.getString("name"), String.valueOf(id));
        // The predicate only checks identities in this policy's own environment, so the same slug
        // in another environment does not force a different identity.
        final String entityId = AuthzPolicyEntityId.firstFree(base, candidate -> taken.contains(takenKey(environmentId, candidate)));
        // Reserves the identity at once, so a later policy in this run with the same base gets
        // another one.
        taken.add(takenKey(environmentId, entityId));
        // The legacy type is read from the old entityId here because the flush overwrites it. A
        // stored policyType is kept as it is, which is signalled by null.
        final AuthzPolicyType policyType = policy.getString("policyType") == null
            ? LegacyPolicyBinding.typeOf(policy.getString("entityId"))
            : null;
        return new EntityIdRewrite(id, entityId, policyType);
    }

    private int flush(final String collection, final List<EntityIdRewrite> batch) {
        if (batch.isEmpty()) {
            return 0;
        }
        // UNORDERED lets the other updates in the batch go ahead when one clashes on the unique
        // index.
        final BulkOperations bulk = mongo.bulkOps(BulkOperations.BulkMode.UNORDERED, collection);
        for (final EntityIdRewrite rewrite : batch) {
            final Update update = new Update().set("entityId", rewrite.entityId());
            if (rewrite.policyType() != null) {
                update.set("policyType", rewrite.policyType().name());
            }
            bulk.updateOne(new Query(Criteria.where("_id").is(rewrite.id())), update);
        }
        try {
            return bulk.execute().getModifiedCount();
        } catch (final BulkOperationException e) {
            // Clashing updates are skipped and the migration still succeeds, so they are reported for an operator.
            log.warn(
                "authz policy entityId migration: {} update(s) clashed on the unique index and were skipped;"
                    + " rename the colliding policies to give them distinct identities",
                e.getErrors().size()
            );
            // Counts only the updates that succeeded before the exception; with no partial result,
            // none are counted.
            return e.getResult() != null ? e.getResult().getModifiedCount() : 0;
        }
    }

    private record EntityIdRewrite(Object id, String entityId, AuthzPolicyType policyType) {}
}
