/*
 * Turns each concrete catalog item into one CatalogItemMongo envelope tagged with a kind string,
 * and turns envelopes back into items. Writing picks the kind by pattern matching on the item's
 * type. Reading switches on the stored kind string to choose the constructor and the Jackson
 * target types for definition and extensions. Both payloads pass through one ObjectMapper as BSON
 * Documents. UUIDs are stored as strings, and null passes through in both directions. The kind
 * strings in the two switches must stay identical, or saved items will fail to load.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog.document;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mineza.gamma.module.aim.catalog.def.AgentDefinition;
import com.mineza.gamma.module.aim.catalog.def.KnowledgeDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpServerDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpServerExtensions;
import com.mineza.gamma.module.aim.catalog.def.McpToolDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpToolExtensions;
import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import com.mineza.gamma.module.aim.catalog.def.SkillDefinition;
import com.mineza.gamma.module.aim.catalog.model.Agent;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.Knowledge;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.model.Skill;
import com.mineza.gamma.module.aim.catalog.model.SourceKinds;

import java.util.UUID;

import org.bson.Document;

/**
 * Maps the generic {@link CatalogItem} hierarchy to and from the {@code aim_catalog_items}
 * document. The per-kind {@code definition} (and {@code extensions}) payloads are stored as
 * BSON subdocuments and converted with Jackson.
 */
public class CatalogItemDocumentMapper {

    /**
     * JavaTimeModule lets java.time values inside definitions convert. Ignoring unknown properties
     * lets stored payloads that carry extra fields still load.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public CatalogItemMongo toDocument(CatalogItem item) {
        // There is no default, so the compiler requires these cases to cover every permitted
        // subtype of CatalogItem; a new subtype will not compile until it gets a case. A null item
        // throws NullPointerException.
        return switch (item) {
            // Only Model passes a query key. Only McpServer and McpTool pass extensions; the other
            // kinds store null for both.
            case Model m -> envelope(m, "model", m.definition(), null, queryKey(m));
            case McpServer m -> envelope(m, "mcp-server", m.definition(), m.extensions());
            case McpTool m -> envelope(m, "mcp-tool", m.definition(), m.extensions());
            case McpPrompt m -> envelope(m, "mcp-prompt", m.definition(), null);
            case McpResource m -> envelope(m, "mcp-resource", m.definition(), null);
            case Skill m -> envelope(m, "skill", m.definition(), null);
            case Knowledge m -> envelope(m, "knowledge", m.definition(), null);
            case Agent m -> envelope(m, "agent", m.definition(), null);
        };
    }

    public CatalogItem toModel(CatalogItemMongo d) {
        return switch (d.kind()) {
            // Handled explicitly so a document missing its kind fails with a clear
            // IllegalArgumentException instead of a NullPointerException.
            case null -> throw new IllegalArgumentException("Catalog item kind cannot be null");
            // The stored queryKey and extensions are not read back for models; queryKey is
            // rederived from the definition on every write.
            case "model" -> new Model(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(), uuid(d.parentId()),
                    d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(), d.metadata(),
                    convert(d.definition(), ModelDefinition.class));
            case "mcp-server" -> new McpServer(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), McpServerDefinition.class),
                    convert(d.extensions(), McpServerExtensions.class));
            case "mcp-tool" -> new McpTool(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), McpToolDefinition.class),
                    convert(d.extensions(), McpToolExtensions.class));
            case "mcp-prompt" -> new McpPrompt(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), McpPromptDefinition.class));
            case "mcp-resource" -> new McpResource(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), McpResourceDefinition.class));
            case "skill" -> new Skill(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), SkillDefinition.class));
            case "knowledge" -> new Knowledge(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), KnowledgeDefinition.class));
            case "agent" -> new Agent(uuid(d.id()), d.slug(), uuid(d.sourceId()), d.sourceKind(),
                    uuid(d.parentId()), d.environmentId(), d.organizationId(), d.creationDate(), d.updateDate(),
                    d.metadata(), convert(d.definition(), AgentDefinition.class));
            default -> throw new IllegalArgumentException("Unknown catalog item kind: " + d.kind());
        };
    }

    // Only models of an LLM provider source get a query key: the definition's queryName. Others get null.
    private static String queryKey(Model model) {
        // An LLM-provider model whose definition is null also gets null, since there is no
        // queryName to read.
        if (SourceKinds.isLlmProvider(model.sourceKind()) && model.definition() != null) {
            return model.definition().queryName();
        }
        return null;
    }

    /**
     * Used by the kinds that never carry a query key.
     */
    private CatalogItemMongo envelope(CatalogItem item, String kind, Object definition, Object extensions) {
        return envelope(item, kind, definition, extensions, null);
    }

    private CatalogItemMongo envelope(CatalogItem item, String kind, Object definition, Object extensions,
                                      String queryKey) {
        // Arguments follow the CatalogItemMongo component order; swapping two String fields would
        // still compile but store them under the wrong names.
        return new CatalogItemMongo(str(item.id()), kind, item.slug(), queryKey, str(item.sourceId()),
                item.sourceKind(), str(item.parentId()), item.environmentId(), item.organizationId(),
                item.creationDate(), item.updateDate(), item.metadata(),
                toDocument(definition), toDocument(extensions));
    }

    private Document toDocument(Object value) {
        return value == null ? null : objectMapper.convertValue(value, Document.class);
    }

    /**
     * A null subdocument yields null instead of an empty object of the target type.
     */
    private <T> T convert(Document doc, Class<T> type) {
        return doc == null ? null : objectMapper.convertValue(doc, type);
    }

    private static String str(UUID id) {
        return id == null ? null : id.toString();
    }

    /**
     * A stored id that is not a valid UUID makes UUID.fromString throw IllegalArgumentException,
     * which aborts the whole toModel call.
     */
    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value);
    }
}
