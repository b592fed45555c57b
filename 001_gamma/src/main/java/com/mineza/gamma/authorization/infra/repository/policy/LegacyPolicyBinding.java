/*
 * Returns null whenever the id is null, its leading segment is not a known hint for
 * AuthzEngineUid, or the resolved engine type has no matching policy type.
 */
package com.mineza.gamma.authorization.infra.repository.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;
import com.mineza.gamma.authorization.service.AuthzEngineUid;

/**
 * Derives the {@link AuthzPolicyType} of a legacy entity id from its first dot-separated
 * segment, which hints at the engine type.
 */
public final class LegacyPolicyBinding {

    private LegacyPolicyBinding() {}

    public static AuthzPolicyType typeOf(String legacyEntityId) {
        if (legacyEntityId == null) {
            return null;
        }
        // An id with no dot is used whole as the hint; an id made only of dots splits to zero
        // parts, since split drops trailing empty strings.
        String[] parts = legacyEntityId.split("\\.");
        if (parts.length == 0) {
            return null;
        }
        String engineType = AuthzEngineUid.engineTypeForHint(parts[0]);
        if (engineType == null) {
            return null;
        }
        // Server and tool engines both map to MCP; any other engine type yields null.
        return switch (engineType) {
            case "MCPServer", "MCPTool" -> AuthzPolicyType.MCP;
            case "Model" -> AuthzPolicyType.MODEL;
            case "Agent" -> AuthzPolicyType.AGENT;
            case "API" -> AuthzPolicyType.API;
            default -> null;
        };
    }
}
