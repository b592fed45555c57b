package com.mineza.gamma.module.aim.infra.upgrade;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Renames the legacy {@code entityId} field to {@code slug} on already-stored catalog items, so
 * upgrading the AIM module keeps existing catalog data readable without a manual migration.
 *
 * <p>Idempotent (it only renames when the legacy field is present and the new one is not) and
 * best-effort (it never blocks startup).
 */
public class CatalogEntityIdToSlugUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(CatalogEntityIdToSlugUpgrader.class);

    private static final String ITEMS = "aim_catalog_items";
    private static final String LEGACY_ENTITY_ID_INDEX = "aim_catalog_items_entityId_unique";

    private final MongoOperations mongo;
    private final String itemsCollection;

    public CatalogEntityIdToSlugUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        this.itemsCollection = collectionPrefix + ITEMS;
    }

    @Override
    public boolean upgrade() {
        try {
            // The slug-absent condition keeps $rename from overwriting a slug a document already
            // has, and makes re-runs no-ops.
            long migrated = mongo.updateMulti(
                new Query(Criteria.where("entityId").exists(true).and("slug").exists(false)),
                new Update().rename("entityId", "slug"),
                itemsCollection
            ).getModifiedCount();
            if (migrated > 0) {
                log.info("Catalog slug migration: renamed 'entityId' to 'slug' on {} catalog item(s)", migrated);
            }
            // Reached only when the rename did not throw; an exception from updateMulti goes
            // straight to the catch.
            dropLegacyEntityIdIndex();
        } catch (RuntimeException e) {
            // Best-effort: never block startup. A failure leaves the documents untouched.
            log.error("Catalog slug migration failed; leaving existing documents untouched", e);
        }
        return true;
    }

    /** Drops the legacy {@code entityId}-keyed unique index if the deployment still has it. */
    private void dropLegacyEntityIdIndex() {
        try {
            // Failures are swallowed here so a missing index does not reach the outer catch and
            // get logged as a failed migration.
            mongo.indexOps(itemsCollection).dropIndex(LEGACY_ENTITY_ID_INDEX);
        } catch (RuntimeException indexMissingOrAlreadyDropped) {
            // The index may not exist: nothing to drop.
        }
    }

    @Override
    public int getOrder() {
        // 490 sits ahead of the child-id upgrader at 500, which reads the slug field this one
        // introduces.
        return 490;
    }

    @Override
    public String identifier() {
        return "aim-catalog-entityid-to-slug-v1";
    }
}
