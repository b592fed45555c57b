/*
 * Converts catalog domain items to flat JDBC rows and back. toRow pattern-matches on the item's
 * concrete type, chooses a kind string, and pulls the searchable columns (name, query name,
 * provider, description, definition type) out of the definition, guarding each against a null
 * definition. row then fills the columns shared by every kind and serializes metadata, definition
 * and extensions to JSON text. toModel reverses this: it dispatches on the stored kind string,
 * parses UUID strings, and deserializes the JSON columns into the kind's definition class. The
 * kind strings written in toRow must match those read in toModel, or rows cannot be read back.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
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

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class CatalogItemJdbcMapper {

  /**
   * Shared by slugKey and queryKey whenever an item has no natural key, giving "id:" followed by
   * the item's id, so these keys differ whenever ids differ.
   */
  private static final String STAND_IN_PREFIX = "id:";

  /**
   * The time module lets java.time values inside definitions be written and read, and disabling
   * unknown-property failure lets JSON that carries fields the target class lacks still
   * deserialize.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
    .registerModule(new JavaTimeModule())
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  /**
   * The switch has no default branch, so the compiler requires every CatalogItem subtype to be
   * handled, and adding a subtype fails compilation until a branch is added here.
   */
  public CatalogItemRow toRow(CatalogItem item) {
    return switch (item) {
      // Model is the only kind that fills queryName and provider, so it is the only kind whose
      // queryKey can be its query name.
      case Model m -> row(item, "model", m.definition(), null,
        m.definition() == null ? null : m.definition().name(),
        m.definition() == null ? null : m.definition().queryName(),
        m.definition() == null ? null : m.definition().provider(),
        m.definition() == null ? null : m.definition().description(),
        null);
      // The name comes from the nested serverInfo, and the description from the extensions rather
      // than the definition; both definition and extensions are stored.
      case McpServer s -> row(item, "mcp-server", s.definition(), s.extensions(),
        s.definition() == null || s.definition().serverInfo() == null
          ? null : s.definition().serverInfo().name(),
        null, null,
        s.extensions() == null ? null : s.extensions().description(),
        null);
      // Tools also store their extensions, but their name and description come from the
      // definition.
      case McpTool t -> row(item, "mcp-tool", t.definition(), t.extensions(),
        t.definition() == null ? null : t.definition().name(),
        null, null,
        t.definition() == null ? null : t.definition().description(),
        null);
      case McpPrompt p -> row(item, "mcp-prompt", p.definition(), null,
        p.definition() == null ? null : p.definition().name(),
        null, null,
        p.definition() == null ? null : p.definition().description(),
        null);
      case McpResource r -> row(item, "mcp-resource", r.definition(), null,
        r.definition() == null ? null : r.definition().name(),
        null, null,
        r.definition() == null ? null : r.definition().description(),
        null);
      case Skill s -> row(item, "skill", s.definition(), null,
        s.definition() == null ? null : s.definition().name(),
        null, null,
        s.definition() == null ? null : s.definition().description(),
        null);
      // Knowledge is the only kind that fills the definition type column.
      case Knowledge k -> row(item, "knowledge", k.definition(), null,
        k.definition() == null ? null : k.definition().name(),
        null, null,
        k.definition() == null ? null : k.definition().description(),
        k.definition() == null ? null : k.definition().type());
      case Agent a -> row(item, "agent", a.definition(), null,
        a.definition() == null ? null : a.definition().name(),
        null, null,
        a.definition() == null ? null : a.definition().description(),
        null);
    };
  }

  /**
   * Optional id columns that are null stay null through uuid, and a malformed UUID string makes
   * UUID.fromString throw IllegalArgumentException.
   */
  public CatalogItem toModel(CatalogItemRow row) {
    // An unrecognized kind string reaches the default branch and throws, rather than producing a
    // partial item.
    return switch (row.kind()) {
      case "model" -> new Model(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, ModelDefinition.class));
      // Only the mcp-server and mcp-tool branches read the extensions column; every other kind
      // ignores it.
      case "mcp-server" -> new McpServer(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, McpServerDefinition.class), extensions(row, McpServerExtensions.class));
      case "mcp-tool" -> new McpTool(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, McpToolDefinition.class), extensions(row, McpToolExtensions.class));
      case "mcp-prompt" -> new McpPrompt(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, McpPromptDefinition.class));
      case "mcp-resource" -> new McpResource(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, McpResourceDefinition.class));
      case "skill" -> new Skill(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, SkillDefinition.class));
      case "knowledge" -> new Knowledge(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, KnowledgeDefinition.class));
      case "agent" -> new Agent(
        uuid(row.id()), row.slug(), uuid(row.sourceId()), row.sourceKind(), uuid(row.parentId()),
        row.environmentId(), row.organizationId(), row.createdAt(), row.updatedAt(),
        metadata(row), definition(row, AgentDefinition.class));
      default -> throw new IllegalArgumentException("Unknown catalog item kind: " + row.kind());
    };
  }

  /**
   * item.id() is called directly, so it must be non-null. When slug is null the slug column stays
   * null while slugKey becomes, for example, "id:" plus the id, so slugKey is never null.
   */
  private CatalogItemRow row(CatalogItem item, String kind, @Nullable Object definition, @Nullable Object extensions, @Nullable String name, @Nullable String queryName, @Nullable String provider, @Nullable String description, @Nullable String definitionType) {
    return new CatalogItemRow(
      item.id().toString(), kind, item.slug(),
      item.slug() == null ? STAND_IN_PREFIX + item.id() : item.slug(),
      str(item.sourceId()), item.sourceKind(), str(item.parentId()),
      item.environmentId(), item.organizationId(),
      item.creationDate(), item.updateDate(),
      name, queryName, queryKey(item, queryName), provider, description, definitionType,
      toJson(item.metadata()), toJson(definition), toJson(extensions));
  }

  // Only LLM-provider items are keyed by their query name; every other item gets a
  // unique stand-in key derived from its id.
  private static String queryKey(CatalogItem item, @Nullable String queryName) {
    // For example, an item from an LLM-provider source with query name "gpt" gets queryKey "gpt",
    // while the same query name on any other source, or a null query name, gives "id:" plus the
    // id.
    return queryName != null && SourceKinds.isLlmProvider(item.sourceKind())
      ? queryName
      : STAND_IN_PREFIX + item.id();
  }

  private @Nullable Map<String, String> metadata(CatalogItemRow row) {
    // A TypeReference is needed here because Class cannot carry the Map's generic key and value
    // types.
    return row.metadata() == null ? null : fromJson(row.metadata(), new TypeReference<Map<String, String>>() {});
  }

  private <T> @Nullable T definition(CatalogItemRow row, Class<T> type) {
    // A SQL NULL column yields a null definition instead of a deserialization attempt.
    return row.definition() == null ? null : fromJson(row.definition(), type);
  }

  private <T> @Nullable T extensions(CatalogItemRow row, Class<T> type) {
    // Like definition, a null column yields null rather than an error.
    return row.extensions() == null ? null : fromJson(row.extensions(), type);
  }

  private @Nullable String toJson(@Nullable Object value) {
    // Returning null keeps absent values as SQL NULL instead of the JSON text "null".
    if (value == null) return null;
    try {
      return objectMapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // Serialization failure is reported as a bad argument, while read failures below are
      // reported as bad state because the stored data is at fault.
      throw new IllegalArgumentException("Unable to serialize a catalog item json column", e);
    }
  }

  /**
   * This overload serves plain classes; the TypeReference one below serves generic types such as
   * the metadata map.
   */
  private <T> T fromJson(String json, Class<T> type) {
    try {
      return objectMapper.readValue(json, type);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Unable to deserialize a catalog item json column", e);
    }
  }

  private <T> T fromJson(String json, TypeReference<T> type) {
    try {
      return objectMapper.readValue(json, type);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Unable to deserialize a catalog item json column", e);
    }
  }

  /**
   * Null-preserving, so optional ids map to SQL NULL.
   */
  private static @Nullable String str(@Nullable UUID id) {
    return id == null ? null : id.toString();
  }

  /**
   * Null-preserving counterpart of str for reading optional id columns back.
   */
  private static @Nullable UUID uuid(@Nullable String value) {
    return value == null ? null : UUID.fromString(value);
  }
}
