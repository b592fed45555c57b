/*
 * Runs once as a node upgrader and removes the plans field from the LLM proxy documents in the
 * prefixed proxies collection, using one multi-document update. The boolean result tells the
 * upgrader framework how it went: true when the update went through, even if nothing matched, and
 * false when a runtime exception was thrown. getOrder places it among the other upgraders, and
 * identifier gives the name under which the framework tracks it.
 */
package com.mineza.gamma.module.aim.infra.upgrade;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Drops the {@code plans} mirror from the LLM proxy documents: the plans live in APIM only, and the
 * document ({@code LlmProxyMongo}) no longer carries them. Only documents still holding the field are
 * touched, so the migration is idempotent; a failure is retried on the next start.
 */
public class LlmProxyPlanMirrorUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyPlanMirrorUpgrader.class);
    /**
     * One constant feeds both the existence filter and the unset, so the two cannot name different
     * fields.
     */
    private static final String PLANS = "plans";

    private final MongoOperations mongo;
    private final String proxiesCollection;

    public LlmProxyPlanMirrorUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        // The prefix is prepended as given. For example, "p_" gives "p_aim_llm_proxies", and an
        // empty prefix leaves the bare name.
        this.proxiesCollection = collectionPrefix + "aim_llm_proxies";
    }

    @Override
    public boolean upgrade() {
        try {
            // getModifiedCount reports only the documents actually rewritten. For example, 10
            // proxies of which 3 still hold plans give 3.
            long cleaned = mongo.updateMulti(new Query(Criteria.where(PLANS).exists(true)), new Update().unset(PLANS), proxiesCollection)
                .getModifiedCount();
            // Nothing is logged when no document changed, so a rerun stays quiet.
            if (cleaned > 0) {
                log.info("LLM proxy plan mirror migration: dropped the plan mirror of {} proxy(ies)", cleaned);
            }
            return true;
        } catch (RuntimeException e) {
            log.error("LLM proxy plan mirror migration failed; will retry on the next start", e);
            return false;
        }
    }

    @Override
    public int getOrder() {
        // After the deployed providers seeding (530).
        return 540;
    }

    @Override
    public String identifier() {
        return "aim-llm-proxy-plan-mirror-v1";
    }
}
