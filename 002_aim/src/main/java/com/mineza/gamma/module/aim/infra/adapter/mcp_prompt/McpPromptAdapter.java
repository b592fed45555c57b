/*
 * Converts MCP prompts in both directions between the core model, whose ids are strings, and the
 * catalog model, whose ids are UUIDs, and copies every other field unchanged. toCatalog and
 * toCoreModel handle the whole prompt and pass the nested definition to the static
 * toCatalogDefinition and toCoreDefinition. McpServerDiscoveryAdapter also calls those two static
 * methods directly as method references. The class keeps no state, so the single INSTANCE can be
 * shared.
 */
package com.mineza.gamma.module.aim.infra.adapter.mcp_prompt;

import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.def.PromptArgument;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;

import java.util.List;
import java.util.UUID;

/**
 * Maps <strong>McpPrompt</strong> between the core model
 * and the catalog model (catalog/model).
 * <p>
 * Two distinct types with the same concept: core uses plain {@code String} ids,
 * the catalog one uses {@code UUID}. This adapter handles the UUID ↔ String conversion.
 * <p>
 * Singleton: {@link #INSTANCE}.
 */
public final class McpPromptAdapter {


    /**
     * Created once when the class loads; the private constructor below keeps it the only instance.
     */
    public static final McpPromptAdapter INSTANCE = new McpPromptAdapter();

    private McpPromptAdapter() {
    }


    /**
     * Converts a core model to a catalog model.
     */
    public McpPrompt toCatalog(com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt prompt) {
        // UUID.fromString throws IllegalArgumentException for an id that is not in UUID form, so a
        // core prompt must carry a valid UUID id. sourceId and parentId are converted only when
        // present and stay null otherwise.
        return new McpPrompt(
                UUID.fromString(prompt.id()),
                prompt.slug(),
                prompt.sourceId() != null ? UUID.fromString(prompt.sourceId()) : null,
                prompt.sourceKind(),
                prompt.parentId() != null ? UUID.fromString(prompt.parentId()) : null,
                prompt.environmentId(),
                prompt.organizationId(),
                prompt.creationDate(),
                prompt.updateDate(),
                prompt.metadata(),
                toCatalogDefinition(prompt.definition())
        );
    }


    /**
     * Converts a catalog model to a core model.
     */
    public com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt toCoreModel(McpPrompt item) {
        // Ids come back through UUID.toString, which gives the lower-case hyphenated form, so an
        // upper-case core id does not survive a round trip unchanged.
        return com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt.builder()
                .id(item.id().toString())
                .slug(item.slug())
                .sourceId(item.sourceId() != null ? item.sourceId().toString() : null)
                .sourceKind(item.sourceKind())
                .parentId(item.parentId() != null ? item.parentId().toString() : null)
                .environmentId(item.environmentId())
                .organizationId(item.organizationId())
                .creationDate(item.creationDate())
                .updateDate(item.updateDate())
                .metadata(item.metadata())
                .definition(toCoreDefinition(item.definition()))
                .build();
    }


    public static McpPromptDefinition toCatalogDefinition(
            com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition def) {
        if (def == null) return null;
        // A null argument list stays null rather than becoming empty, so callers can still tell a
        // missing list from an empty one. Otherwise each argument is copied into a new list from
        // Stream.toList, which cannot be modified.
        List<PromptArgument> args = def.arguments() == null ? null : def.arguments().stream()
                .map(a -> new PromptArgument(a.name(), a.description(), a.required()))
                .toList();
        return new McpPromptDefinition(def.name(), def.description(), args);
    }


    public static com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition toCoreDefinition(
            McpPromptDefinition def) {
        if (def == null) return null;
        // The same null-versus-empty rule as toCatalogDefinition applies: null stays null and an
        // empty list maps to an empty list.
        List<com.mineza.gamma.module.aim.core.mcp_prompt.model.PromptArgument> args = def.arguments() == null
                ? null
                : def.arguments().stream()
                .map(a -> new com.mineza.gamma.module.aim.core.mcp_prompt.model.PromptArgument(
                        a.name(), a.description(), a.required()))
                .toList();
        return new com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition(
                def.name(), def.description(), args);
    }

}
