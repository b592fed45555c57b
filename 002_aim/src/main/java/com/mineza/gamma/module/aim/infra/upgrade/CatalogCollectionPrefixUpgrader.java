/*
 * Moves each of four legacy catalog collections, the items, the sources and the two skill package
 * collections, under the configured prefix. Names are handled independently, in list order: absent
 * legacy collections and populated targets are skipped, and the rest are renamed. A runtime
 * failure stops the loop and makes upgrade return false, so the names after the failing one are
 * left for a later run.
 */
package com.mineza.gamma.module.aim.infra.upgrade;

import com.mongodb.MongoNamespace;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;

/**
 * Renames the catalog collections from their legacy names to the prefixed ones.
 */
public class CatalogCollectionPrefixUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(CatalogCollectionPrefixUpgrader.class);

    /** Un-prefixed names used by releases before the prefix existed. */
    private static final List<String> LEGACY_COLLECTIONS = List.of(
        "aim_catalog_items",
        "aim_catalog_sources",
        "aim_skill_packages.files",
        "aim_skill_packages.chunks"
    );

    private final MongoOperations mongo;
    private final String prefix;

    public CatalogCollectionPrefixUpgrader(MongoOperations mongo, String prefix) {
        this.mongo = mongo;
        this.prefix = prefix;
    }

    @Override
    public boolean upgrade() {
        if (prefix.isEmpty()) {
            return true;
        }

        try {
            for (String legacy : LEGACY_COLLECTIONS) {
                // Renames already done stay done when a later name fails; a rerun skips them
                // because their legacy name no longer exists.
                migrate(legacy);
            }
        } catch (RuntimeException e) {
            log.error("Catalog collection prefix migration failed; will retry on the next start", e);
            return false;
        }
        return true;
    }

    @Override
    public int getOrder() {
        return 400;
    }

    @Override
    public String identifier() {
        return "aim-catalog-collections-prefix-v1";
    }

    private void migrate(String legacy) {
        String target = prefix + legacy;
        if (!mongo.collectionExists(legacy)) {
            return;
        }
        // An empty target is not a conflict: rename drops it before moving the legacy collection.
        if (mongo.collectionExists(target) && !isEmpty(target)) {
            // Both populated: do not overwrite the prefixed data. Report it and move on.
            log.error(
                "Catalog collection prefix migration: both {} and {} hold documents; leaving them untouched. Merge them manually, then restart.",
                legacy,
                target
            );
            // Skips only this name; the loop goes on with the next one, and upgrade still returns
            // true.
            return;
        }

        rename(legacy, target);
        log.info("Catalog collection prefix migration: renamed {} to {}", legacy, target);
    }

    private boolean isEmpty(String collection) {
        return mongo.getCollection(collection).estimatedDocumentCount() == 0;
    }

    private void rename(String legacy, String target) {
        mongo.execute(database -> {
            if (mongo.collectionExists(target)) {
                // renameCollection fails if the target namespace exists, so an empty target found
                // by migrate is dropped first.
                database.getCollection(target).drop();
            }
            database.getCollection(legacy).renameCollection(new MongoNamespace(database.getName(), target));
            return null;
        });
    }
}
