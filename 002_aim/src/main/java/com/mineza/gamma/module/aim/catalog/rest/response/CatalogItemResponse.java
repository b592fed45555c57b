package com.mineza.gamma.module.aim.catalog.rest.response;

import com.mineza.gamma.module.aim.catalog.model.Agent;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.Knowledge;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.model.Skill;

/**
 * Sealed type for heterogeneous catalog item {@code data} payloads.
 */
public sealed interface CatalogItemResponse
        permits ModelResponse, McpServerResponse, McpToolResponse, McpPromptResponse,
        McpResourceResponse, SkillResponse, KnowledgeResponse, AgentResponse {

    /**
     * Exhaustive switch over {@link CatalogItem} — pattern matching keeps the
     * compiler enforcing parity between the core model and the wire schema; if
     * a new {@code CatalogItem} variant lands without a corresponding response
     * permit, compile fails here.
     */
    static CatalogItemResponse fromCore(CatalogItem item) {
        // A null item throws NullPointerException here because there is no case null. Do not add a
        // default branch: it would silence the exhaustiveness check that reports a missing
        // variant.
        return switch (item) {
            // Each variant delegates to its own response type, which fixes both the kind string
            // and the entityId prefix seen on the wire.
            case Model m          -> ModelResponse.fromCore(m);
            case McpServer ms     -> McpServerResponse.fromCore(ms);
            case McpTool mt       -> McpToolResponse.fromCore(mt);
            case McpPrompt mp     -> McpPromptResponse.fromCore(mp);
            case McpResource mr   -> McpResourceResponse.fromCore(mr);
            case Skill s          -> SkillResponse.fromCore(s);
            case Knowledge k      -> KnowledgeResponse.fromCore(k);
            case Agent a          -> AgentResponse.fromCore(a);
        };
    }
}
