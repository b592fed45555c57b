/*
 * Backfills schema documents that have no environmentId field in the prefixed authz_schemas
 * collection. It loads all of them at once, projected to _id and updatedAt. Then, in slices of
 * 500, it issues unordered bulk updates that copy the string form of _id into environmentId, set
 * the fixed name, an empty targets list and a createdAt taken from updatedAt. It returns how many
 * documents were actually modified, and on a runtime failure it logs and returns false instead of
 * throwing.
 */
package com.mineza.gamma.authorization.infra.upgrade;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Gives every schema document without an <code>environmentId</code> what the targetable contract expects: a
 * <code>name</code>, its <code>environmentId</code> (it identified the scope by its own <code>_id</code> until then) and an
 * empty <code>targets</code> set.
 *
 * Idempotent: the guard never touches a document already carrying an environmentId.
 */
public class AuthzSchemaTargetableUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzSchemaTargetableUpgrader.class);

    static final int ORDER = 690;

    private static final String COLLECTION = "authz_schemas";
    private static final int BATCH_SIZE = 500;
    /** Name given to every migrated schema. */
    static final String DEFAULT_NAME = "Default schema";

    private final MongoOperations mongo;
    private final String collectionPrefix;

    public AuthzSchemaTargetableUpgrader(final MongoOperations mongo, final String collectionPrefix) {
        this.mongo = mongo;
        this.collectionPrefix = collectionPrefix == null ? "" : collectionPrefix;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public String identifier() {
        return "authz-schema-targetable-v1";
    }

    @Override
    public boolean upgrade() {
        try {
            final int migrated = backfill();
            if (migrated > 0) {
                log.info(
                    "authz schema migration: gave {} schema document(s) a name, an environmentId and an empty target set",
                    migrated
                );
            }
            return true;
        } catch (final RuntimeException e) {
            log.error("authz schema migration failed; will retry on the next start", e);
            return false;
        }
    }

    private int backfill() {
        final String collection = collectionPrefix + COLLECTION;
        // Documents that already have environmentId are never matched, so a second run finds an
        // empty list and returns 0.
        final Query query = new Query(Criteria.where("environmentId").exists(false));
        // The last update date becomes the created date of the migrated schema.
        query.fields().include("updatedAt");
        // Unlike the policy migration, every legacy document is held in memory at once.
        final List<Document> legacy = mongo.find(query, Document.class, collection);
        if (legacy.isEmpty()) {
            return 0;
        }
        int migrated = 0;
        // Example: 1,100 legacy documents give the slices [0,500), [500,1000) and [1000,1100),
        // each with its own bulk execution.
        for (int from = 0; from < legacy.size(); from += BATCH_SIZE) {
            final List<Document> batch = legacy.subList(from, Math.min(from + BATCH_SIZE, legacy.size()));
            final BulkOperations bulk = mongo.bulkOps(BulkOperations.BulkMode.UNORDERED, collection);
            for (final Document doc : batch) {
                // The document id was the environment id.
                final Object id = doc.get("_id");
                final Update update = new Update()
                    .set("environmentId", String.valueOf(id))
                    .set("name", DEFAULT_NAME)
                    .set("targets", List.of())
                    .set("createdAt", doc.get("updatedAt"));
                bulk.updateOne(new Query(Criteria.where("_id").is(id)), update);
            }
            // Sums the modified counts across slices; a failed execution throws out to upgrade,
            // and slices already executed stay written.
            migrated += bulk.execute().getModifiedCount();
        }
        return migrated;
    }
}
