/*
 * Sets active to true on each document in the prefixed authz_entities collection that has no
 * active field, using one multi-document update, and logs how many documents changed. A rerun
 * matches nothing once every document carries the field, so repeating it changes nothing. A
 * runtime failure is logged and reported by returning false instead of being thrown.
 */
package com.mineza.gamma.authorization.infra.upgrade;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Backfills {@code active = true} on the authz entities written before the field existed. Idempotent: the guard matches
 * only entities missing the field.
 */
public class AuthzEntitiesActiveUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzEntitiesActiveUpgrader.class);

    static final int ORDER = 670;

    private static final String COLLECTION = "authz_entities";

    private final MongoOperations mongo;
    private final String collectionPrefix;

    public AuthzEntitiesActiveUpgrader(final MongoOperations mongo, final String collectionPrefix) {
        this.mongo = mongo;
        // A null prefix becomes empty, so the name built in upgrade is plain authz_entities rather
        // than nullauthz_entities.
        this.collectionPrefix = collectionPrefix == null ? "" : collectionPrefix;
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public String identifier() {
        return "authz-entities-active-default-v1";
    }

    @Override
    public boolean upgrade() {
        final String collection = collectionPrefix + COLLECTION;
        try {
            // exists(false) matches only documents where the field is absent, so a document
            // already holding active = false or null keeps its explicit value.
            final Query query = Query.query(Criteria.where("active").exists(false));
            final long backfilled = mongo.updateMulti(query, Update.update("active", true), collection).getModifiedCount();
            if (backfilled > 0) {
                log.info("authz entities active migration: backfilled {} entities in '{}'", backfilled, collection);
            }
            return true;
        } catch (RuntimeException e) {
            log.error("authz entities active migration failed; will retry on the next start", e);
            return false;
        }
    }
}
