package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;

import java.util.List;

/**
 * Self-contained persisted record of an MCP-AM provision, carried on the
 * {@link McpProxyGammaRecord}.
 *
 * @param resourceId        AM resource id owning the child scopes
 * @param domainId          AM domain id
 * @param createdScopeIds   ids of the scopes created during provisioning
 * @param toolScopes        tool-scope IDs declared on this resource
 */
public record McpAmProvisionSnapshot(
        String resourceId,
        String domainId,
        List<String> createdScopeIds,
        List<String> toolScopes
) {

    /**
     * A null list becomes empty; otherwise an immutable copy is stored, so toolScopes() and
     * createdScopeIds() are never null. List.copyOf throws on null elements.
     */
    public McpAmProvisionSnapshot {
        createdScopeIds = createdScopeIds == null ? List.of() : List.copyOf(createdScopeIds);
        toolScopes = toolScopes == null ? List.of() : List.copyOf(toolScopes);
    }

    /** Snapshot with no tool scopes. */
    public McpAmProvisionSnapshot(String resourceId, String domainId,
                                  List<String> createdScopeIds) {
        // Starts with no tool scopes; add them with withToolScopes.
        this(resourceId, domainId, createdScopeIds, List.of());
    }

    /** Copies a fresh provisioning result into the persisted snapshot shape. */
    public static McpAmProvisionSnapshot from(AmMcpAuthProvisioningPort.AmProvisionResult result) {
        // A null domainId becomes "" and null scope ids become an empty list. resourceId is passed
        // through as is. Tool scopes always start empty here.
        return new McpAmProvisionSnapshot(
                result.resourceId(),
                result.domainId() != null ? result.domainId() : "",
                result.createdScopeIds() != null
                        ? List.copyOf(result.createdScopeIds())
                        : List.of());
    }

    /** Returns a new snapshot with the given per-tool scope IDs. */
    public McpAmProvisionSnapshot withToolScopes(List<String> scopes) {
        // A null argument is stored as an empty list by the canonical constructor.
        return new McpAmProvisionSnapshot(resourceId, domainId, createdScopeIds, scopes);
    }

    /**
     * Reconstitutes a port-shaped {@link AmMcpAuthProvisioningPort.AmProvisionResult}
     * from this snapshot, with blank OAuth fields.
     */
    public AmMcpAuthProvisioningPort.AmProvisionResult toAmProvisionResult() {
        // Not a full inverse of from(...): toolScopes are dropped, the three OAuth strings are
        // blank, two fields are null, and a domainId of "" stays "".
        return new AmMcpAuthProvisioningPort.AmProvisionResult(
                resourceId,
                "",
                "",
                "",
                domainId,
                null,
                null,
                createdScopeIds
        );
    }
}
