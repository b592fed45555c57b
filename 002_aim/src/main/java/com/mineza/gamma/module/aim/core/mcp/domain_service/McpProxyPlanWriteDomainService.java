package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Single entry point for APIM MCP plan writes (create + lifecycle).
 *
 * <p>{@code createAndPublishAll} creates every requested plan and publishes it, so each one ends
 * PUBLISHED rather than staying in STAGING.
 */
@DomainService
@AllArgsConstructor
public class McpProxyPlanWriteDomainService {

    private final ApimMcpWriterPort apimWriter;
    private final PlanLifecycleWriterPort planLifecycleWriter;
    private final Clock clock;

    /** Creates a plan in STAGING. Pair with {@link #publishPlan}, or use
     * {@link #createAndPublishAll} when you have all of an API's plans. */
    public McpProxyPlan createPlan(String mcpProxyId, CreateMcpProxyPlanCommand command, ExecutionContext ctx, String userId) {
        ApimMcpWriterPort.CreatedPlan created = apimWriter.createPlan(mcpProxyId, command, ctx, userId);
        // The STAGING timestamp comes from the injected clock rather than the system clock, so a
        // fixed clock gives a fixed creation time.
        return McpProxyPlan.staging(created.planId(), mcpProxyId, command, Instant.now(clock));
    }

    public void publishPlan(String mcpProxyId, String planId, ExecutionContext ctx, String userId) {
        planLifecycleWriter.publishPlan(mcpProxyId, planId, ctx, userId);
    }

    public void closePlan(String mcpProxyId, String planId, ExecutionContext ctx, String userId) {
        planLifecycleWriter.closePlan(mcpProxyId, planId, ctx, userId);
    }

    /**
     * Creates all plans of an API and publishes each one. Fail fast: a failed plan aborts
     * the loop and surfaces to the caller, which owns rolling back the half-built API.
     */
    public List<String> createAndPublishAll(
        String apiId,
        List<? extends CreateMcpProxyPlanCommand> plans,
        ExecutionContext ctx,
        String userId
    ) {
        // An empty plan list makes no port calls and returns an empty list.
        List<String> createdIds = new java.util.ArrayList<>(plans.size());
        for (CreateMcpProxyPlanCommand plan : plans) {
            ApimMcpWriterPort.CreatedPlan created = apimWriter.createPlan(apiId, plan, ctx, userId);
            // Each plan is published right after it is created, so when a later plan fails, every
            // earlier plan is already PUBLISHED and at most the failing one is left in STAGING.
            planLifecycleWriter.publishPlan(apiId, created.planId(), ctx, userId);
            createdIds.add(created.planId());
        }
        // Unmodifiable copy; the ids follow the order of the input commands.
        return List.copyOf(createdIds);
    }
}
