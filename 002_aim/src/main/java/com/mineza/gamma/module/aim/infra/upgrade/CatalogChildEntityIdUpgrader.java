/*
 * Gives each stored MCP tool, prompt or resource catalog item a slug built from its parent item's
 * slug and its own slugged definition name, joined by a dot. Children are queried by kind with a
 * non-null parentId. Each parent slug is read once per parentId and cached, and only items whose
 * slug differs are updated, one at a time. Children without a usable name slug, or whose parent
 * has no stored item or slug, are skipped. A runtime failure is logged without failing the
 * upgrade.
 */
package com.mineza.gamma.module.aim.infra.upgrade;

import com.mineza.gamma.module.aim.infra.repository.catalog.document.CatalogItemMongo;

import io.gravitee.gamma.definition.entityid.EntitySlug;
import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Rewrites catalog-mirrored MCP children from their old flat ids to the hierarchical
 * {@code <server-slug>.<child-slug>} form. Best-effort: a child whose flat id cannot be resolved
 * is left as is.
 */
public class CatalogChildEntityIdUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(CatalogChildEntityIdUpgrader.class);

    private static final String ITEMS = "aim_catalog_items";
    private static final List<String> CHILD_KINDS = List.of("mcp-tool", "mcp-prompt", "mcp-resource");

    private final MongoOperations mongo;
    /**
     * Built with the same prefix-plus-base-name rule the prefix upgraders use for their targets.
     */
    private final String itemsCollection;

    public CatalogChildEntityIdUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        this.itemsCollection = collectionPrefix + ITEMS;
    }

    @Override
    public boolean upgrade() {
        try {
            int migrated = rewriteFlatChildren();
            if (migrated > 0) {
                log.info("Catalog entityId migration: rewrote {} MCP child item(s) to the hierarchical <server>.<child> form", migrated);
            }
        } catch (RuntimeException e) {
            // Best-effort: never block startup. A failure leaves the existing ids untouched.
            log.error("Catalog entityId migration failed; leaving existing ids untouched", e);
        }
        // Returns true in every case, so a partial run keeps the slugs it has already written.
        return true;
    }

    @Override
    public int getOrder() {
        return 500;
    }

    @Override
    public String identifier() {
        return "aim-catalog-child-entityid-hierarchical-v1";
    }

    private int rewriteFlatChildren() {
        // The parentId filter keeps top-level items out, so each child has a parent id to look up.
        Query query = new Query(Criteria.where("kind").in(CHILD_KINDS).and("parentId").ne(null));
        List<CatalogItemMongo> children = mongo.find(query, CatalogItemMongo.class, itemsCollection);
        Map<String, String> parentSlugById = new HashMap<>();
        int migrated = 0;
        for (CatalogItemMongo child : children) {
            // A missing definition passes null to toSlug; a null result means there is no child
            // slug, and the item is kept as is.
            String childSlug = EntitySlug.toSlug(child.definition() != null ? child.definition().getString("name") : null);
            if (childSlug == null) {
                continue;
            }
            // HashMap.computeIfAbsent stores no entry when parentSlug returns null, so a missing
            // parent is looked up again for each of its children.
            String parentSlug = parentSlugById.computeIfAbsent(child.parentId(), this::parentSlug);
            if (parentSlug == null) {
                continue; // parent missing -> leave the flat id
            }
            // For example, parent slug 'weather' and child slug 'forecast' give
            // 'weather.forecast'; an item already holding that slug is not written, which makes
            // reruns no-ops.
            String target = parentSlug + "." + childSlug;
            if (!target.equals(child.slug())) {
                migrated += rewrite(child.id(), target);
            }
        }
        return migrated;
    }

    private int rewrite(String id, String target) {
        try {
            // Only the slug field changes; the _id filter matches at most one item.
            mongo.updateFirst(new Query(Criteria.where("_id").is(id)), new Update().set("slug", target), itemsCollection);
            return 1;
        } catch (RuntimeException e) {
            // The update failed: leave this child flat.
            log.warn("Could not rewrite catalog item {} to '{}': {}", id, target, e.getMessage());
            return 0;
        }
    }

    private String parentSlug(String parentId) {
        CatalogItemMongo parent = mongo.findById(parentId, CatalogItemMongo.class, itemsCollection);
        return parent != null ? parent.slug() : null;
    }
}
