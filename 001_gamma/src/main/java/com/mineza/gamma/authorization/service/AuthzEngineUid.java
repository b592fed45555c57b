/*
 * Lookup tables for the engine's entity types: canonical spelling in any case, short legacy hints,
 * and principal or resource kind. Hint and kind lookups both go through the canonical spelling, so
 * any casing of a known type resolves.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.domain.AuthzEntityKind;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The entity types the policy engine knows, with their canonical spelling and kind. */
public final class AuthzEngineUid {

    /**
     * The keys are lower case, which is why callers lower their input before looking it up.
     */
    private static final Map<String, String> CANONICAL = Map.of(
        "user", "User",
        "group", "Group",
        "role", "Role",
        "action", "Action",
        "api", "API",
        "mcpserver", "MCPServer",
        "mcptool", "MCPTool",
        "model", "Model",
        "agent", "Agent"
    );

    /** Short hints used in legacy ids, e.g. {@code mcp.tool-x}. */
    private static final Map<String, String> HINTS = Map.of("mcp", "MCPServer", "mcp_tool", "MCPTool", "tool", "MCPTool", "llm", "Model");

    private static final Map<String, AuthzEntityKind> KINDS = Map.of(
        "User", AuthzEntityKind.PRINCIPAL,
        "Group", AuthzEntityKind.PRINCIPAL,
        "Role", AuthzEntityKind.PRINCIPAL,
        "Agent", AuthzEntityKind.PRINCIPAL,
        "API", AuthzEntityKind.RESOURCE,
        "MCPServer", AuthzEntityKind.RESOURCE,
        "MCPTool", AuthzEntityKind.RESOURCE,
        "Model", AuthzEntityKind.RESOURCE
    );

    private AuthzEngineUid() {}

    /** A known type in any case becomes its canonical spelling ({@code api} to {@code API}); others are kept. */
    public static String canonicalType(String type) {
        if (type == null) {
            return null;
        }
        // Unknown types keep their casing exactly as given: Doc stays Doc, while api becomes API.
        return CANONICAL.getOrDefault(type.toLowerCase(Locale.ROOT), type);
    }

    /** The engine type a hint names: MCPServer, MCPTool, Model, Agent or API; null when unknown. */
    public static @Nullable String engineTypeForHint(String hint) {
        if (hint == null) {
            return null;
        }
        String lower = hint.toLowerCase(Locale.ROOT);
        // A hint wins over a canonical type with the same lower-case spelling; llm gives Model,
        // and model falls back to the canonical Model.
        String type = HINTS.getOrDefault(lower, CANONICAL.get(lower));
        // && binds before ||, so only a resource type or Agent is returned: tool gives MCPTool,
        // agent gives Agent, and user gives null because User is a principal.
        return type != null && KINDS.get(type) == AuthzEntityKind.RESOURCE || "Agent".equals(type) ? type : null;
    }

    /** The kind entities of a known type have; null for other types. */
    public static @Nullable AuthzEntityKind kindForType(String type) {
        // mcptool is canonicalized to MCPTool and so gets RESOURCE; null and unknown types get
        // null.
        return type == null ? null : KINDS.get(canonicalType(type));
    }
}
