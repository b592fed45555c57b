/*
 * Removes the plans field from the MCP proxy documents in the prefixed collection at node start,
 * with one updateMulti call, and logs how many documents changed. It returns true on success,
 * including when no document matched, and false after a runtime failure. Its order puts it just
 * after the MCP collection rename, so it works on the collection under its prefixed name.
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
 * Drops the {@code plans} mirror from the MCP proxy documents: the plans live in APIM only, and the
 * document ({@code McpProxyMongo}) no longer carries them. Only documents still holding the field are
 * touched, so the migration is idempotent; a failure is retried on the next start.
 */
public class McpProxyPlanMirrorUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyPlanMirrorUpgrader.class);
    private static final String PLANS = "plans";

    private final MongoOperations mongo;
    private final String proxiesCollection;

    public McpProxyPlanMirrorUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        // Built from the same prefix and base name as the rename target in
        // McpProxyCollectionPrefixUpgrader, so both upgraders address the same collection.
        this.proxiesCollection = collectionPrefix + "aim_mcp_proxies";
    }

    @Override
    public boolean upgrade() {
        try {
            // Only documents matching exists(true) are rewritten, and getModifiedCount counts
            // those. For example, it returns 2 when two proxies still held plans.
            long cleaned = mongo.updateMulti(new Query(Criteria.where(PLANS).exists(true)), new Update().unset(PLANS), proxiesCollection)
                .getModifiedCount();
            if (cleaned > 0) {
                log.info("MCP proxy plan mirror migration: dropped the plan mirror of {} proxy(ies)", cleaned);
            }
            return true;
        } catch (RuntimeException e) {
            // The exception is logged and turned into false instead of being rethrown.
            log.error("MCP proxy plan mirror migration failed; will retry on the next start", e);
            return false;
        }
    }

    @Override
    public int getOrder() {
        // After the collection prefix migration (410).
        return 420;
    }

    @Override
    public String identifier() {
        return "aim-mcp-proxy-plan-mirror-v1";
    }
}
