package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeployedStudioItems;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Recovers a studio's {@linkplain McpStudioRawSpecification catalog specification} from what is actually deployed.
 *
 * <p>The deployed tools, prompts and resources are mapped back to the items of this environment's catalog.</p>
 *
 * <p>It only reads: it never creates, approves or archives a catalog item. An item deployed on APIM but absent from
 * this catalog is reported as unlinked; {@link #relinkAll} rejects on that condition.</p>
 */
@DomainService
@RequiredArgsConstructor
public class McpStudioDeployedSpecificationDomainService {

  private final ApimMcpProxyRepository apimSource;
  private final CatalogLookupPort catalog;

  /**
   * Recovers the specification and reports what does NOT link, without failing. {@link #relinkAll} uses the same
   * recovery but rejects on any unlinked item.
   */
  public Relinked relink(String studioId, String environmentId) {
    McpDeployedStudioItems deployed = apimSource.findDeployedStudioItems(studioId, environmentId);

    LinkedHashMap<String, UUID> toolIds = new LinkedHashMap<>();
    LinkedHashMap<UUID, String> aliases = new LinkedHashMap<>();
    LinkedHashMap<String, UUID> sources = new LinkedHashMap<>();
    // Keyed on deployed id, so a repeated deployed id keeps one label here while unlinkedItems
    // still lists each occurrence.
    LinkedHashMap<String, String> unlinked = new LinkedHashMap<>();
    List<UnlinkedItem> unlinkedItems = new ArrayList<>();
    // Caches the API tools per backend name for this one relink call, so each API's tool list is
    // fetched at most once, however many deployed tools fall back to matching by operation.
    HashMap<String, List<CatalogLookupPort.CatalogTool>> apiTools = new HashMap<>();
    for (McpDeployedStudioItems.Tool tool : deployed.tools()) {
      Optional<CatalogLookupPort.CatalogTool> linked = link(tool, environmentId, apiTools);
      if (linked.isEmpty()) {
        unlinked.put(tool.id(), describe("tool", tool.name(), tool.backendName()));
        unlinkedItems.add(new UnlinkedItem("tool", tool.id(), tool.name(), tool.backendName()));
        continue;
      }
      CatalogLookupPort.CatalogTool found = linked.get();
      toolIds.put(tool.id(), found.id());
      String alias = servedAlias(tool, found);
      if (alias != null) {
        // Keyed on the catalog id: when two deployed tools link to the same catalog tool, the
        // later alias replaces the earlier one.
        aliases.put(found.id(), alias);
      }
      // An API-mapped tool's source is its mapping's source; any other tool falls back to its
      // parent.
      UUID sourceId = found.apiMapping() != null ? found.apiMapping().sourceId() : found.parentId();
      if (sourceId != null && found.workflowToolId() == null) {
        // workflow tools do not establish a backend's source; the first tool that does wins
        sources.putIfAbsent(tool.backendName(), sourceId);
      }
    }

    // Prompts and resources link by id only. They run after the tools and share the sources map,
    // so a backend's source set by a tool is never replaced.
    Map<String, UUID> promptIds = linkItems(
      deployed.prompts(), "prompt", environmentId, catalog::findPromptById,
      CatalogLookupPort.CatalogPrompt::id, CatalogLookupPort.CatalogPrompt::parentId, sources, unlinked, unlinkedItems
    );
    Map<String, UUID> resourceIds = linkItems(
      deployed.resources(), "resource", environmentId, catalog::findResourceById,
      CatalogLookupPort.CatalogResource::id, CatalogLookupPort.CatalogResource::parentId, sources, unlinked, unlinkedItems
    );

    return new Relinked(toolIds, promptIds, resourceIds, aliases, sources, unlinked, unlinkedItems);
  }

  /** Like {@link #relink}, but refuses when any deployed item is not in this catalog. */
  public Relinked relinkAll(String studioId, String environmentId) {
    Relinked relinked = relink(studioId, environmentId);
    if (!relinked.unlinked().isEmpty()) {
      throw new InvalidCatalogReferenceException(
        InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
        "The studio serves items that are not in this environment's catalog: " +
        String.join(", ", relinked.unlinked()) +
        ". Add them to the catalog, or remove them from the studio's tools."
      );
    }
    return relinked;
  }

  /**
   * Confines a submitted specification to this environment's catalog.
   *
   * <p>Each reference is resolved as the id as submitted, else as the catalog item this catalog recovered from the
   * studio's deployment under that id. A reference that cannot be resolved is reported by its readable label and
   * rejects the whole submission. The alias a deployed tool was served under is kept on its re-pointed tool id.</p>
   */
  public McpStudioRawSpecification inThisCatalog(String studioId, String environmentId, McpStudioRawSpecification submitted) {
    // The fast path returns the submission as is, aliases included, without reading the
    // deployment. An empty submission always takes it.
    if (allInCatalog(submitted, environmentId)) {
      return submitted; // already in this catalog
    }
    // Uses relink, not relinkAll, so deployed items the submission does not reference never reject
    // it.
    Relinked relinked = relink(studioId, environmentId); // this catalog's derivation of the deployment
    List<String> missing = new ArrayList<>();
    LinkedHashMap<UUID, String> aliases = new LinkedHashMap<>();
    LinkedHashSet<UUID> toolIds = new LinkedHashSet<>();
    // Every unresolved reference is collected before throwing, so one error names all of them.
    // Duplicate ids, or two ids resolving to the same catalog item, collapse to one entry.
    for (UUID id : submitted.toolIds()) {
      UUID here = here(id, "tool", environmentId, catalog::findToolById, relinked.toolIdByDeployedId(), relinked, missing);
      if (here == null) {
        continue;
      }
      toolIds.add(here);
      // the submitted alias comes first
      String alias = submitted.toolAliases().get(id);
      // A tool found as submitted gets no deployed alias, only one re-pointed from a deployed id
      // does.
      if (alias == null && !here.equals(id)) {
        // a re-pointed tool keeps the name it was deployed under
        alias = relinked.toolAliases().get(here);
      }
      if (alias != null) {
        aliases.put(here, alias);
      }
    }
    LinkedHashSet<UUID> promptIds = new LinkedHashSet<>();
    for (UUID id : submitted.promptIds()) {
      Optional.ofNullable(here(id, "prompt", environmentId, catalog::findPromptById, relinked.promptIdByDeployedId(), relinked, missing)).ifPresent(promptIds::add);
    }
    LinkedHashSet<UUID> resourceIds = new LinkedHashSet<>();
    for (UUID id : submitted.resourceIds()) {
      Optional.ofNullable(here(id, "resource", environmentId, catalog::findResourceById, relinked.resourceIdByDeployedId(), relinked, missing)).ifPresent(resourceIds::add);
    }
    if (!missing.isEmpty()) {
      throw new InvalidMcpProxyRequestException(
        "The studio serves items that are not in this environment's catalog: " +
          String.join(", ", missing) +
          ". Add them to the catalog, or remove them from the studio, before saving."
      );
    }
    return new InThisCatalog(
      List.copyOf(toolIds), List.copyOf(promptIds), List.copyOf(resourceIds), Map.copyOf(aliases)
    );
  }

  private boolean allInCatalog(McpStudioRawSpecification submitted, String environmentId) {
    // Short-circuits on the first reference this catalog lacks.
    return submitted.toolIds().stream().allMatch(id -> catalog.findToolById(environmentId, id).isPresent()) &&
      submitted.promptIds().stream().allMatch(id -> catalog.findPromptById(environmentId, id).isPresent()) &&
      submitted.resourceIds().stream().allMatch(id -> catalog.findResourceById(environmentId, id).isPresent());
  }

  /** Resolves one reference in this catalog: the id as submitted, else as deployed and linked by this catalog, else missing (reported). */
  private static <T> @Nullable UUID here(
    UUID submitted,
    String kind,
    String environmentId,
    BiFunction<String, UUID, Optional<T>> findById,
    Map<String, UUID> linkedByDeployedId,
    Relinked relinked,
    List<String> missing
  ) {
    if (findById.apply(environmentId, submitted).isPresent()) {
      return submitted;
    }
    // Deployed ids are raw strings, matched against the UUID's canonical lowercase form.
    String deployedId = submitted.toString();
    UUID linked = linkedByDeployedId.get(deployedId);
    if (linked != null) {
      return linked;
    }
    // A deployed but unlinked item is reported by its deployed label; an id this studio never
    // served gets a generic label, for example "prompt '<uuid>'".
    missing.add(relinked.unlinkedByDeployedId().getOrDefault(deployedId, kind + " '" + submitted + "'"));
    return null;
  }

  private <T> Map<String, UUID> linkItems(
    List<McpDeployedStudioItems.Item> deployed,
    String kind,
    String environmentId,
    BiFunction<String, UUID, Optional<T>> findById,
    Function<T, UUID> idOf,
    Function<T, @Nullable UUID> parentIdOf,
    Map<String, UUID> sources,
    Map<String, String> unlinked,
    List<UnlinkedItem> unlinkedItems
  ) {
    LinkedHashMap<String, UUID> linked = new LinkedHashMap<>();
    for (McpDeployedStudioItems.Item item : deployed) {
      // An id that is not a UUID counts as unlinked instead of failing the recovery.
      Optional<T> found = uuid(item.id()).flatMap(id -> findById.apply(environmentId, id));
      if (found.isEmpty()) {
        unlinked.put(item.id(), describe(kind, item.name(), item.backendName()));
        unlinkedItems.add(new UnlinkedItem(kind, item.id(), item.name(), item.backendName()));
        continue;
      }
      linked.put(item.id(), idOf.apply(found.get()));
      UUID parentId = parentIdOf.apply(found.get());
      if (parentId != null) {
        sources.putIfAbsent(item.backendName(), parentId);
      }
    }
    return linked;
  }

  /**
   * Links a deployed tool to this catalog's tool. By id, else by slug, else by its API operation (method and path) among
   * the API tools of the backend's API; only a single match links, an ambiguous one links nothing.
   *
   * <p>The API tools are looked up once per API name and cached in {@code apiToolsByApiName}.</p>
   */
  private Optional<CatalogLookupPort.CatalogTool> link(
    McpDeployedStudioItems.Tool tool,
    String environmentId,
    Map<String, List<CatalogLookupPort.CatalogTool>> apiToolsByApiName
  ) {
    Optional<CatalogLookupPort.CatalogTool> byId = uuid(tool.id())
      .flatMap(id -> catalog.findToolById(environmentId, id));
    if (byId.isPresent()) {
      return byId;
    }
    if (tool.slug() != null && !tool.slug().isBlank()) {
      Optional<CatalogLookupPort.CatalogTool> bySlug = catalog.findToolBySlug(environmentId, tool.slug());
      if (bySlug.isPresent()) {
        return bySlug;
      }
    }
    // Operation matching needs both method and path: the method ignores case, the path must match
    // exactly.
    if (tool.method() != null && tool.path() != null) {
      List<CatalogLookupPort.CatalogTool> sameOperation = apiToolsByApiName
        .computeIfAbsent(tool.backendName(), apiName -> catalog.findApiToolsByApiName(environmentId, apiName))
        .stream()
        .filter(candidate -> candidate.apiMapping() != null)
        .filter(candidate ->
          tool.method().equalsIgnoreCase(candidate.apiMapping().method()) &&
            tool.path().equals(candidate.apiMapping().path())
        )
        .toList();
      // Zero matches or several, for example two API tools mapped to GET /items, link nothing.
      return sameOperation.size() == 1 ? Optional.of(sameOperation.getFirst()) : Optional.empty();
    }
    return Optional.empty();
  }

  /**
   * The name a deployed tool is served under, when it is an alias: the alias APIM reported, else the served name when it
   * differs from the catalog tool's name.
   */
  private static @Nullable String servedAlias(McpDeployedStudioItems.Tool deployed, CatalogLookupPort.CatalogTool tool) {
    // A blank reported alias is ignored.
    if (deployed.alias() != null && !deployed.alias().isBlank()) {
      return deployed.alias();
    }
    // For example, a tool served as "search" that links to catalog tool "find" has alias "search";
    // served as "find", it has none.
    return deployed.name().equals(tool.name()) ? null : deployed.name();
  }

  private static String describe(String kind, String name, String backendName) {
    return kind + " '" + name + "' of '" + backendName + "'";
  }

  private static Optional<UUID> uuid(String value) {
    try {
      return Optional.of(UUID.fromString(value));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /**
   * What a studio serves, re-described in this catalog's items.
   *
   * <p>It implements {@link McpStudioRawSpecification}, so it can be used wherever a raw specification is expected.</p>
   */
  public record Relinked(
    /** The deployed tool id => the catalog tool it maps to. */
    Map<String, UUID> toolIdByDeployedId,
    /** The deployed prompt id => the catalog prompt it maps to. */
    Map<String, UUID> promptIdByDeployedId,
    /** The deployed resource id => the catalog resource it maps to. */
    Map<String, UUID> resourceIdByDeployedId,
    /** The name each tool is served under, keyed on this catalog's tool id. */
    Map<UUID, String> toolAliases,
    /** The studio's catalog source per backend name. Workflow tools do not establish it. */
    Map<String, UUID> sourceIdByBackendName,
    /** The deployed id => a label of what could not be linked. */
    Map<String, String> unlinkedByDeployedId,
    /** The same missing items as structured data. */
    List<UnlinkedItem> unlinkedItems
  ) implements McpStudioRawSpecification {
    public Relinked {
      unlinkedItems = List.copyOf(unlinkedItems);
      toolIdByDeployedId = Map.copyOf(toolIdByDeployedId);
      promptIdByDeployedId = Map.copyOf(promptIdByDeployedId);
      resourceIdByDeployedId = Map.copyOf(resourceIdByDeployedId);
      toolAliases = Map.copyOf(toolAliases);
      sourceIdByBackendName = Map.copyOf(sourceIdByBackendName);
    }

    @Override
    public List<UUID> toolIds() {
      // Several deployed ids mapping to one catalog item yield it once, in first-seen order: a→X,
      // b→Y, c→X gives [X, Y].
      return List.copyOf(new LinkedHashSet<>(toolIdByDeployedId.values()));
    }

    @Override
    public List<UUID> promptIds() {
      return List.copyOf(new LinkedHashSet<>(promptIdByDeployedId.values()));
    }

    @Override
    public List<UUID> resourceIds() {
      return List.copyOf(new LinkedHashSet<>(resourceIdByDeployedId.values()));
    }

    /** The items that could not be re-described, as readable labels. */
    public List<String> unlinked() {
      return List.copyOf(unlinkedByDeployedId.values());
    }
  }

  public record UnlinkedItem(String kind, String id, String name, String backendName) {}

  /**
   * A submitted specification confined to this catalog.
   *
   * <p>The aliases are carried on the tool ids, which {@link #inThisCatalog} has kept or re-pointed to this catalog.</p>
   */
  private record InThisCatalog(
    List<UUID> toolIds,
    List<UUID> promptIds,
    List<UUID> resourceIds,
    Map<UUID, String> toolAliases
  ) implements McpStudioRawSpecification {}
}
