/*
 * Converts agents between the core agent model and the catalog model, field by field in both
 * directions. Identifiers are strings in the core model and UUIDs in the catalog model, so
 * toCatalog parses them and toCoreModel renders them back. Nullable source and parent ids stay
 * null in either direction. Nested definitions are rebuilt by a pair of private helpers that copy
 * provider, capabilities and skills into the other model's types; metadata and list fields are
 * handed over without conversion. The adapter holds no state, and one shared instance is exposed
 * through INSTANCE.
 */
package com.mineza.gamma.module.aim.infra.adapter.catalog;

import com.mineza.gamma.module.aim.catalog.def.AgentCapabilities;
import com.mineza.gamma.module.aim.catalog.def.AgentDefinition;
import com.mineza.gamma.module.aim.catalog.def.AgentProvider;
import com.mineza.gamma.module.aim.catalog.def.AgentSkill;
import com.mineza.gamma.module.aim.catalog.model.Agent;

import java.util.List;
import java.util.UUID;

public final class AgentAdapter {

    public static final AgentAdapter INSTANCE = new AgentAdapter();

    private AgentAdapter() {}

    public Agent toCatalog(com.mineza.gamma.module.aim.core.agent.model.Agent agent) {
        // UUID.fromString throws IllegalArgumentException when the id, source id or parent id is
        // not a valid UUID string, so a malformed id fails the conversion instead of being
        // dropped; the id itself is not null-checked.
        return new Agent(
            UUID.fromString(agent.id()),
            agent.slug(),
            agent.sourceId() != null ? UUID.fromString(agent.sourceId()) : null,
            agent.sourceKind(),
            agent.parentId() != null ? UUID.fromString(agent.parentId()) : null,
            agent.environmentId(),
            agent.organizationId(),
            agent.creationDate(),
            agent.updateDate(),
            agent.metadata(),
            toCatalogDefinition(agent.definition())
        );
    }

    public com.mineza.gamma.module.aim.core.agent.model.Agent toCoreModel(Agent item) {
        // UUID.toString renders the lowercase canonical form, so an id held in uppercase in the
        // core model comes back lowercased after a round trip through the catalog model.
        return com.mineza.gamma.module.aim.core.agent.model.Agent
            .builder()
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

    private static AgentDefinition toCatalogDefinition(com.mineza.gamma.module.aim.core.agent.model.AgentDefinition def) {
        // A null definition stays null, and the agent itself still converts.
        if (def == null) return null;
        // Provider and capabilities are rebuilt only when present; otherwise the catalog
        // definition holds null for them.
        AgentProvider provider = def.provider() == null ? null : new AgentProvider(def.provider().organization(), def.provider().url());
        AgentCapabilities capabilities = def.capabilities() == null
            ? null
            : new AgentCapabilities(
                def.capabilities().streaming(),
                def.capabilities().pushNotifications(),
                def.capabilities().stateTransitionHistory()
            );
        // Each skill is rebuilt field by field as a catalog AgentSkill; a null skill list stays
        // null, and Stream.toList makes the new list unmodifiable.
        List<AgentSkill> skills = def.skills() == null
            ? null
            : def
                .skills()
                .stream()
                .map(s -> new AgentSkill(s.id(), s.name(), s.description(), s.tags(), s.examples(), s.inputModes(), s.outputModes()))
                .toList();
        // Arguments are positional and must follow the catalog constructor's order; neighbouring
        // fields such as defaultInputModes and defaultOutputModes could be swapped and the code
        // would still compile.
        return new AgentDefinition(
            def.name(),
            def.description(),
            def.url(),
            provider,
            def.version(),
            def.documentationUrl(),
            capabilities,
            def.defaultInputModes(),
            def.defaultOutputModes(),
            skills,
            def.securitySchemes(),
            def.security()
        );
    }

    private static com.mineza.gamma.module.aim.core.agent.model.AgentDefinition toCoreDefinition(AgentDefinition def) {
        // Mirrors toCatalogDefinition in reverse, with the same null handling for the definition
        // and for each nested part.
        if (def == null) return null;
        com.mineza.gamma.module.aim.core.agent.model.AgentProvider provider = def.provider() == null
            ? null
            : new com.mineza.gamma.module.aim.core.agent.model.AgentProvider(def.provider().organization(), def.provider().url());
        com.mineza.gamma.module.aim.core.agent.model.AgentCapabilities capabilities = def.capabilities() == null
            ? null
            : new com.mineza.gamma.module.aim.core.agent.model.AgentCapabilities(
                def.capabilities().streaming(),
                def.capabilities().pushNotifications(),
                def.capabilities().stateTransitionHistory()
            );
        List<com.mineza.gamma.module.aim.core.agent.model.AgentSkill> skills = def.skills() == null
            ? null
            : def
                .skills()
                .stream()
                .map(s ->
                    new com.mineza.gamma.module.aim.core.agent.model.AgentSkill(
                        s.id(),
                        s.name(),
                        s.description(),
                        s.tags(),
                        s.examples(),
                        s.inputModes(),
                        s.outputModes()
                    )
                )
                .toList();
        // Uses the same positional order as toCatalogDefinition, here for the core constructor.
        return new com.mineza.gamma.module.aim.core.agent.model.AgentDefinition(
            def.name(),
            def.description(),
            def.url(),
            provider,
            def.version(),
            def.documentationUrl(),
            capabilities,
            def.defaultInputModes(),
            def.defaultOutputModes(),
            skills,
            def.securitySchemes(),
            def.security()
        );
    }
}
