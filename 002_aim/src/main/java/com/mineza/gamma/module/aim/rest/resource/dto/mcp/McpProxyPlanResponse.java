package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A plan of an MCP proxy, with its identifiers, security, status and definition data.
 */
public record McpProxyPlanResponse(
    String id,
    String apimPlanId,
    String mcpProxyId,
    String name,
    @Nullable String description,
    McpPlanSecurityDto security,
    PlanStatus status,
    @Nullable List<String> characteristics,
    @Nullable PlanValidation validation,
    boolean commentRequired,
    @Nullable String createdAt,
    @Nullable String updatedAt,
    @Nullable String definitionVersion,
    @Nullable JsonNode flows,
    @Nullable String commentMessage,
    List<String> excludedGroups,
    List<String> tags,
    @Nullable String selectionRule,
    @Nullable String generalConditions,
    int order) {}
