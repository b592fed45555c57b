/*
 * Moves the MCP proxies data from the un-prefixed legacy collection to the collection named by the
 * configured prefix, once at node start. The steps run in a fixed order. With no prefix it does
 * nothing, and it also does nothing when the legacy collection is absent. When both collections
 * hold documents it logs an error and leaves them as they are. Otherwise it drops an empty target
 * and renames the legacy collection onto it. Only a runtime failure returns false; every other
 * path reports success.
 */
package com.mineza.gamma.module.aim.infra.upgrade;

import com.mongodb.MongoNamespace;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;

/**
 * Renames the MCP proxies collection from its legacy name to the prefixed one.
 */
public class McpProxyCollectionPrefixUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyCollectionPrefixUpgrader.class);

    /** Un-prefixed name used by releases before the prefix existed. */
    private static final String LEGACY_PROXIES = "aim_mcp_proxies";

    private final MongoOperations mongo;
    /**
     * Prepended to the legacy name to form the target. It must not be null, because upgrade calls
     * isEmpty on it first.
     */
    private final String prefix;

    public McpProxyCollectionPrefixUpgrader(MongoOperations mongo, String prefix) {
        this.mongo = mongo;
        this.prefix = prefix;
    }

    @Override
    public boolean upgrade() {
        // With an empty prefix the target name equals the legacy one, so there is nothing to
        // rename.
        if (prefix.isEmpty()) {
            return true;
        }

        // For example, prefix "p_" gives "p_aim_mcp_proxies".
        String target = prefix + LEGACY_PROXIES;
        try {
            if (!mongo.collectionExists(LEGACY_PROXIES)) {
                return true; // fresh install or already migrated
            }
            // A target that exists but has no documents is not a conflict; it falls through to the
            // rename, which drops it first.
            if (mongo.collectionExists(target) && !isEmpty(target)) {
                // Both populated: do not overwrite the prefixed data; the operator has to merge
                // them by hand.
                log.error(
                    "MCP proxy collection prefix migration: both {} and {} hold documents; leaving them untouched. Merge them manually, then restart.",
                    LEGACY_PROXIES,
                    target
                );
                // Reported as success: the conflict is left to the operator instead of failing the
                // upgrade.
                return true;
            }

            rename(target);
            log.info("MCP proxy collection prefix migration: renamed {} to {}", LEGACY_PROXIES, target);
        } catch (RuntimeException e) {
            log.error("MCP proxy collection prefix migration failed; will retry on the next start", e);
            return false;
        }
        return true;
    }

    @Override
    public int getOrder() {
        // 400 places the collection renames ahead of the upgraders at 490 to 530, which address
        // the prefixed names.
        return 410;
    }

    @Override
    public String identifier() {
        return "aim-a2a-proxies-collection-prefix-v1";
    }

    private boolean isEmpty(String collection) {
        // estimatedDocumentCount reads collection metadata instead of scanning, and a count of
        // zero is taken as empty.
        return mongo.getCollection(collection).estimatedDocumentCount() == 0;
    }

    private void rename(String target) {
        // Works on the driver's MongoDatabase so the drop and rename calls are available; the
        // callback's null return value is not used.
        mongo.execute(database -> {
            // A target that exists at this point is empty; it is dropped because renameCollection
            // fails when the target namespace already exists.
            if (mongo.collectionExists(target)) {
                database.getCollection(target).drop();
            }
            // The target namespace reuses the current database's name, so the rename stays inside
            // the same database.
            database.getCollection(LEGACY_PROXIES).renameCollection(new MongoNamespace(database.getName(), target));
            return null;
        });
    }
}
