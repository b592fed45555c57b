/*
 * Fills deployedProviderIds on each LLM proxy that lacks it with the distinct non-null providerId
 * values of its providers array, in first-seen order. Proxies lacking the field are streamed in
 * _id order with only their providers projected and turned into Seed entries. These are written in
 * unordered bulk batches of 500, plus a final partial batch. The count of modified documents is
 * logged, and only runtime failures make upgrade return false.
 */
package com.mineza.gamma.module.aim.infra.upgrade;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.bson.Document;
import org.slf4j.Logger;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Seeds the {@code deployedProviderIds} of the LLM proxies that do not carry the field yet.
 *
 * <p>Each such proxy gets the distinct {@code providerId}s of its saved providers recorded as
 * deployed; a proxy without providers gets an empty list. Only documents still lacking the field
 * are updated, so the migration is idempotent; a failure is retried on the next start.
 */
public class LlmProxyDeployedProvidersUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyDeployedProvidersUpgrader.class);

    /**
     * Bounds both the Seed list held in memory and the size of each bulk request.
     */
    private static final int BATCH_SIZE = 500;
    private static final String DEPLOYED_PROVIDER_IDS = "deployedProviderIds";

    private final MongoOperations mongo;
    private final String proxiesCollection;

    public LlmProxyDeployedProvidersUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        this.proxiesCollection = collectionPrefix + "aim_llm_proxies";
    }

    @Override
    public boolean upgrade() {
        try {
            int seeded = seed();
            if (seeded > 0) {
                log.info("LLM proxy deployed providers migration: recorded the saved providers of {} proxy(ies) as deployed", seeded);
            }
            return true;
        } catch (RuntimeException e) {
            log.error("LLM proxy deployed providers migration failed; will retry on the next start", e);
            return false;
        }
    }

    @Override
    public int getOrder() {
        return 530;
    }

    @Override
    public String identifier() {
        return "aim-llm-proxy-deployed-providers-v1";
    }

    private int seed() {
        // The exists(false) filter is what makes reruns skip proxies already seeded; sorting by
        // _id gives a stable scan order.
        Query query = new Query(Criteria.where(DEPLOYED_PROVIDER_IDS).exists(false)).with(Sort.by(Sort.Direction.ASC, "_id"));
        // _id comes back as well, because MongoDB projections include it unless it is excluded,
        // and the Seed needs it.
        query.fields().include("providers");

        int seeded = 0;
        List<Seed> batch = new ArrayList<>(BATCH_SIZE);
        try (Stream<Document> proxies = mongo.stream(query, Document.class, proxiesCollection)) {
            Iterator<Document> cursor = proxies.iterator();
            while (cursor.hasNext()) {
                Document proxy = cursor.next();
                // The raw _id object is kept so the update filter matches it with its stored BSON
                // type.
                batch.add(new Seed(proxy.get("_id"), managedProviderIdsOf(proxy)));
                if (batch.size() == BATCH_SIZE) {
                    seeded += flush(batch);
                    // Cleared after each flush so the same list is reused for the next 500
                    // entries.
                    batch.clear();
                }
            }
        }
        // Flush the last, partial batch.
        return seeded + flush(batch);
    }

    private static List<String> managedProviderIdsOf(Document proxy) {
        // getList yields null when the field is absent, which gives that proxy an empty list.
        List<Document> providers = proxy.getList("providers", Document.class);
        if (providers == null) {
            return List.of();
        }
        // Example: providerIds a, b, a plus one provider without a providerId give [a, b].
        return providers
            .stream()
            .map(provider -> provider.getString("providerId"))
            .filter(Objects::nonNull)
            .distinct()
            .toList();
    }

    private int flush(List<Seed> batch) {
        if (batch.isEmpty()) {
            return 0;
        }
        BulkOperations bulk = mongo.bulkOps(BulkOperations.BulkMode.UNORDERED, proxiesCollection);
        batch.forEach(seed ->
            bulk.updateOne(
                new Query(Criteria.where("_id").is(seed.id()).and(DEPLOYED_PROVIDER_IDS).exists(false)),
                new Update().set(DEPLOYED_PROVIDER_IDS, seed.providerIds())
            )
        );
        // Unordered mode lets the server apply the other updates of the batch when one fails; the
        // count includes only documents actually changed.
        return bulk.execute().getModifiedCount();
    }

    /**
     * Pairs a proxy _id with the ids to record, so reading and writing can be split into batches.
     */
    private record Seed(Object id, List<String> providerIds) {}
}
