/*
 * Immutable MCP proxy plan as projected onto an APIM plan, created in staging status and changed
 * only through copy methods that each rebuild the whole record. The plan id doubles as the APIM
 * plan id. Edits merge a command into the current values, while the security, status and order
 * methods each replace one part. The order lives inside the plan details rather than in a field of
 * its own.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanDetails;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEditCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEdits;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * MCP-shaped Gamma plan for APIM plan projection.
 *
 * @param id                Gamma plan id, also used as the APIM plan id
 * @param definitionVersion APIM plan definition version
 * @param flows             APIM plan-scoped flows
 */
public record McpProxyPlan(
        String id,
        String name,
        @Nullable String description,
        String mcpProxyId,
        McpProxyPlanSecurity security,
        PlanStatus status,
        @Nullable List<String> characteristics,
        @Nullable PlanValidation validation,
        boolean commentRequired,
        @Nullable Instant createdAt,
        @Nullable Instant updatedAt,
        @Nullable String definitionVersion,
        @Nullable JsonNode flows,
        PlanDetails details) {

    /**
     * New plans always start in STAGING. updatedAt, definitionVersion and flows are left null
     * here, and details record the requested command.
     */
    public static McpProxyPlan staging(
            String planId, String mcpProxyId, CreateMcpProxyPlanCommand command, Instant createdAt) {
        return new McpProxyPlan(
                planId,
                command.name(),
                command.description(),
                mcpProxyId,
                command.security(),
                PlanStatus.STAGING,
                command.characteristics(),
                command.validation(),
                command.commentRequired(),
                createdAt,
                null,
                null,
                null,
                PlanDetails.requested(command));
    }

    /**
     * Returns the same value as id; no separate APIM identifier is stored.
     */
    public String apimPlanId() {
        return id;
    }

    /**
     * The name is taken from the command as is. For characteristics, validation and
     * commentRequired, a null in the command keeps the current value; for example, a null
     * commentRequired with a current true stays true. Merging the description is delegated to
     * PlanEdits.text with the new and current text. Status, timestamps, definition version and
     * flows are kept, and security comes from the separate argument.
     */
    public McpProxyPlan withEdit(PlanEditCommand command, McpProxyPlanSecurity security) {
        return new McpProxyPlan(
                id,
                command.name(),
                PlanEdits.text(command.description(), description),
                mcpProxyId,
                security,
                status,
                command.characteristics() == null ? characteristics : command.characteristics(),
                command.validation() == null ? validation : command.validation(),
                command.commentRequired() == null
                        ? commentRequired
                        : command.commentRequired().booleanValue(),
                createdAt,
                updatedAt,
                definitionVersion,
                flows,
                details.withEdit(command));
    }

    /**
     * Replaces only the security; everything else, including details, is carried over.
     */
    public McpProxyPlan withSecurity(McpProxyPlanSecurity newSecurity) {
        return new McpProxyPlan(
                id,
                name,
                description,
                mcpProxyId,
                newSecurity,
                status,
                characteristics,
                validation,
                commentRequired,
                createdAt,
                updatedAt,
                definitionVersion,
                flows,
                details);
    }

    /**
     * Replaces only the status. Declared states drop CLOSED plans, so setting CLOSED here removes
     * the plan from later declarations built from it.
     */
    public McpProxyPlan withStatus(PlanStatus newStatus) {
        return new McpProxyPlan(
                id,
                name,
                description,
                mcpProxyId,
                security,
                newStatus,
                characteristics,
                validation,
                commentRequired,
                createdAt,
                updatedAt,
                definitionVersion,
                flows,
                details);
    }

    /**
     * Order is not a record field. It is written into details through withOrder, and every other
     * component is left unchanged.
     */
    public McpProxyPlan withOrder(int newOrder) {
        return new McpProxyPlan(
                id,
                name,
                description,
                mcpProxyId,
                security,
                status,
                characteristics,
                validation,
                commentRequired,
                createdAt,
                updatedAt,
                definitionVersion,
                flows,
                details.withOrder(newOrder));
    }
}
