package com.mineza.gamma.module.aim.infra.upgrade;

import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;
import com.mineza.gamma.module.aim.core.shared.exception.InvalidProxyNameException;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.BulkOperationException;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Brings the LLM proxies whose {@code entityId} does not follow the canonical
 * {@code llm-proxy.<slug>} pattern onto it, deriving the id from the proxy name.
 *
 * <p>Documents already on the convention are left untouched, which makes the migration idempotent.
 *
 * <p>Rewrites are sent in unordered bulk batches: when two legacy proxies slug to the same value,
 * the unique entity-id index rejects only the clashing update instead of failing the whole batch.
 *
 * <p>A failure is retried on the next start.
 */
public class LlmProxyEntityIdUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyEntityIdUpgrader.class);

    private static final int BATCH_SIZE = 500;

    /** Already-converted proxies ({@code llm-proxy.<slug>}). */
    private static final String CANONICAL_ENTITY_ID = ProxyEntityId.LLM.canonicalPattern();

    private final MongoOperations mongo;
    private final String proxiesCollection;

    public LlmProxyEntityIdUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        this.proxiesCollection = collectionPrefix + "aim_llm_proxies";
    }

    @Override
    public boolean upgrade() {
        try {
            int migrated = rewriteEntityIds();
            if (migrated > 0) {
                log.info("LLM proxy entityId migration: rewrote {} proxy entityId(s) to the llm-proxy.<slug> convention", migrated);
            }
            return true;
        } catch (RuntimeException e) {
            // Only failures outside the bulk clash handling reach here, such as a failing read or
            // a lost connection.
            log.error("LLM proxy entityId migration failed; will retry on the next start", e);
            return false;
        }
    }

    @Override
    public int getOrder() {
        // 500 sits after the collection renames at 400, since proxies are read under their
        // prefixed name.
        return 500;
    }

    @Override
    public String identifier() {
        return "aim-llm-proxy-entityid-convention-v1";
    }

    private int rewriteEntityIds() {
        // $not also matches documents with no entityId at all, so those proxies are given one too;
        // sorting by _id keeps the stream and its batches in a stable order.
        Query query = new Query(Criteria.where("entityId").not().regex(CANONICAL_ENTITY_ID)).with(Sort.by(Sort.Direction.ASC, "_id"));
        // _id comes back with the projection by default and is what the rewrites are keyed on.
        query.fields().include("name").include("entityId");

        int migrated = 0;
        // Rewrites are flushed in bulk, one round-trip per BATCH_SIZE rewrites.
        List<EntityIdRewrite> batch = new ArrayList<>(BATCH_SIZE);
        try (Stream<Document> proxies = mongo.stream(query, Document.class, proxiesCollection)) {
            Iterator<Document> cursor = proxies.iterator();
            while (cursor.hasNext()) {
                Document proxy = cursor.next();
                String target = targetEntityIdOf(proxy.getString("name"));
                // A proxy whose name gives the id it already holds needs no write.
                if (target != null && !target.equals(proxy.getString("entityId"))) {
                    batch.add(new EntityIdRewrite(proxy.get("_id"), target));
                    if (batch.size() >= BATCH_SIZE) {
                        migrated += flush(batch);
                        batch.clear();
                    }
                }
            }
        }
        // Flushes the last, partial batch; it may be empty.
        return migrated + flush(batch);
    }

    /** @return the canonical entity id of this proxy name, or {@code null} when it yields no slug. */
    @Nullable
    private static String targetEntityIdOf(@Nullable String name) {
        try {
            // Null is returned rather than thrown, so one unusable name skips only its own proxy.
            return ProxyEntityId.LLM.fromName(name);
        } catch (InvalidProxyNameException noUsableSlug) {
            // No slug to migrate to: report it and leave the document as it is.
            log.warn("LLM proxy entityId migration: '{}' yields no slug, leaving its entityId as it stands", name);
            return null;
        }
    }

    /**
     * Applies the rewrites of one batch as an unordered bulk: a clash fails only its own update, so
     * colliding legacy names do not abort the whole migration.
     *
     * @return the number of rewritten documents.
     */
    private int flush(List<EntityIdRewrite> batch) {
        if (batch.isEmpty()) {
            return 0;
        }
        BulkOperations bulk = mongo.bulkOps(BulkOperations.BulkMode.UNORDERED, proxiesCollection);
        for (EntityIdRewrite rewrite : batch) {
            bulk.updateOne(new Query(Criteria.where("_id").is(rewrite.id())), new Update().set("entityId", rewrite.target()));
        }
        try {
            // Unordered mode lets the remaining updates of the batch run after one of them fails.
            return bulk.execute().getModifiedCount();
        } catch (BulkOperationException collisions) {
            // Legacy names that slug to the same value: the unique index rejects the clashing
            // rewrites, and those proxies keep their legacy entity id.
            log.warn(
                "LLM proxy entityId migration: {} update(s) clashed on the unique index and were skipped",
                collisions.getErrors().size()
            );
            // Proxies whose update was rejected keep an id outside the canonical pattern, so every
            // start selects them and attempts the rewrite again.
            return collisions.getResult() != null ? collisions.getResult().getModifiedCount() : 0;
        }
    }

    private record EntityIdRewrite(Object id, String target) {}
}
