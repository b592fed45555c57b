package com.mineza.gamma.module.aim.infra.service_provider.tool;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.apim.core.documentation.domain_service.PageSourceDomainService;
import io.gravitee.apim.core.documentation.model.Page;
import io.gravitee.apim.core.documentation.query_service.PageQueryService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.portal_page.model.AutomationMetadata;
import io.gravitee.apim.core.portal_page.model.OpenApiPageContent;
import io.gravitee.apim.core.portal_page.query_service.PortalPageContentQueryService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.PageRepository;
import io.gravitee.repository.management.api.PortalNavigationItemRepository;
import io.gravitee.repository.management.api.PortalPageContentRepository;
import io.gravitee.repository.management.api.search.PageCriteria;
import io.gravitee.repository.management.api.search.PortalNavigationItemCriteria;
import io.gravitee.repository.management.model.AutomationTargetReferenceType;
import io.gravitee.repository.management.model.PageReferenceType;
import io.gravitee.repository.management.model.PortalNavigationItem;
import io.gravitee.repository.management.model.PortalPageContent;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Looks up the OpenAPI specification documenting a given APIM API, across both definition generations.
 *
 * <p>Classic API ({@code DefinitionVersion.V1/V2}) documentation is stored as legacy documentation pages
 * (via {@link PageQueryService}). Next-Gen API ({@code DefinitionVersion.V4}) documentation is stored within
 * the Portal Official Configuration, either as a {@link PortalPageContent} of type {@code OPENAPI} associated
 * with a {@link PortalNavigationItem} of type {@code PAGE} (referenced from the API's {@code API} navigation
 * item), or as an {@link AutomationMetadata} reference (a PortalPageContent referencing an API).
 *
 * <p>If a Classic spec exists it takes precedence; otherwise a Next-Gen one is used (consumers only need one).
 *
 * <p>The navigation-tree resolution finds the API navigation item, traverses its children, and resolves a
 * child's content.
 *
 * <p>This class favours the published portal pages but will return a draft if no published one is attached to
 * the API.
 *
 */
@Component
public class ApimApiOpenApiSpecLookup {

    private static final Logger log = NodeLoggerFactory.getLogger(ApimApiOpenApiSpecLookup.class);

    static final String CLASSIC_SWAGGER_TYPE = "SWAGGER";

    // Key of the portal page content reference carried by a page navigation item configuration.
    static final String PORTAL_PAGE_CONTENT_ID = "portalPageContentId";

    // Shared ObjectMapper used only to read page configuration values.
    private static final ObjectMapper CONFIGURATION = new ObjectMapper();

    // Safety cap on navigation traversal, so a parent->child cycle cannot loop forever.
    private static final int MAX_NAVIGATION_DEPTH = 32;

    private final PageQueryService pageQueryService;
    private final PageSourceDomainService pageSourceDomainService;
    private final PageRepository pageRepository;
    private final PortalPageContentQueryService portalPageContentQueryService;
    private final PortalPageContentRepository portalPageContentRepository;
    private final PortalNavigationItemRepository portalNavigationItemRepository;

    public ApimApiOpenApiSpecLookup(
        PageQueryService pageQueryService,
        PageSourceDomainService pageSourceDomainService,
        PageRepository pageRepository,
        PortalPageContentQueryService portalPageContentQueryService,
        PortalPageContentRepository portalPageContentRepository,
        PortalNavigationItemRepository portalNavigationItemRepository
    ) {
        this.pageQueryService = pageQueryService;
        this.pageSourceDomainService = pageSourceDomainService;
        this.pageRepository = pageRepository;
        this.portalPageContentQueryService = portalPageContentQueryService;
        this.portalPageContentRepository = portalPageContentRepository;
        this.portalNavigationItemRepository = portalNavigationItemRepository;
    }

    /**
     * Returns the OpenAPI specification (as raw JSON/YAML text) documenting the given API, or empty if none.
     * Classic spec takes precedence over Next-Gen; lazy so the Next-Gen lookup does not run when a Classic one exists.
     */
    public Optional<String> findOpenApiSpec(String environmentId, String apiId) {
        return findClassicOpenApiSpec(apiId).or(() -> findNextGenOpenApiSpec(environmentId, apiId));
    }

    /**
     * Returns the ids of the APIs within the given environment that have at least one Classic or Next-Gen OpenAPI
     * specification, with no per-API fetching. Next-Gen specs are reached by scanning the environment's OPENAPI
     * portal page contents and walking the navigation tree back to the owning API.
     */
    public Set<String> findApiIdsWithOpenApiSpec(String environmentId) {
        // An API documented in both generations appears once.
        Set<String> apiIds = new HashSet<>(findClassicApiIdsWithOpenApiSpec());
        apiIds.addAll(findNextGenApiIdsWithOpenApiSpec(environmentId));
        return apiIds;
    }

    /**
     * Returns {@code true} when the given API has at least one OpenAPI specification.
     * Cheaper than {@link #findOpenApiSpec} because it does not invoke the page-source resolution on Classic pages;
     * a Classic page qualifies when it is usable (see {@link #hasUsableClassicSpec}).
     */
    public boolean hasOpenApiSpec(String environmentId, String apiId) {
        // A page with a source counts without being resolved, so this can return true while
        // findOpenApiSpec returns empty for the same API if that source yields no content.
        boolean classic = pageQueryService
            .searchByApiId(apiId)
            .stream()
            .anyMatch(page ->
                page.isSwagger() && (hasUsableClassicSpec(page.getContent(), page.getSource() != null))
            );
        // Next-Gen lookup runs only when no Classic page qualifies.
        return classic || findNextGenOpenApiSpec(environmentId, apiId).isPresent();
    }

    private Optional<String> findClassicOpenApiSpec(String apiId) {
        // Boolean ordering puts false first, hence the reversal; the sort is stable, so pages of
        // equal state keep repository order. resolveContent then runs page by page in that order
        // until one yields non-blank content.
        return pageQueryService
            .searchByApiId(apiId)
            .stream()
            .filter(Page::isSwagger)
            // Prefer a published documentation page over a draft one.
            .sorted(Comparator.comparing(Page::isPublished).reversed())
            .map(this::resolveContent)
            .flatMap(Optional::stream)
            .findFirst();
    }

    private Optional<String> findNextGenOpenApiSpec(String environmentId, String apiId) {
        // The navigation tree (the same structure the UI shows under the API) is the primary signal; the
        // automation metadata reference is a fallback for specs attached to the API without being in the tree.
        Optional<String> console = findConsoleOpenApiSpec(environmentId, apiId);
        if (console.isPresent()) {
            return console;
        }
        // This fallback ignores publication state and takes the first non-blank OPENAPI content in
        // the order the query service returns.
        return portalPageContentQueryService
            .findByReference(environmentId, AutomationMetadata.ReferenceType.API, apiId)
            .stream()
            .filter(OpenApiPageContent.class::isInstance)
            .map(OpenApiPageContent.class::cast)
            .map(content -> content.getContent().value())
            .filter(spec -> spec != null && !spec.isBlank())
            .findFirst();
    }

    /**
     * Walks the API's navigation items to a descendant
     * {@link PortalNavigationItem.Type#PAGE} that resolves (through its {@link #PORTAL_PAGE_CONTENT_ID} reference)
     * to an {@link PortalPageContent.Type#OPENAPI}. Published content is preferred, matching Classic.
     */
    private Optional<String> findConsoleOpenApiSpec(String environmentId, String apiId) {
        try {
            // Several API navigation items may carry the same API id; each is searched in turn.
            List<PortalNavigationItem> apiItems = portalNavigationItemRepository.searchByCriteria(
                PortalNavigationItemCriteria
                    .builder()
                    .environmentId(environmentId)
                    .apiIds(Set.of(apiId))
                    .type(PortalNavigationItem.Type.API.name())
                    .build()
            );
            // A published spec is preferred over a draft one (matching Classic), so a draft is held as a
            // fallback and returned only if no published page is found.
            Optional<String> draft = Optional.empty();
            for (PortalNavigationItem apiItem : apiItems) {
                // An item without an id cannot be looked up as a parent.
                if (apiItem.getId() == null) {
                    continue;
                }
                Optional<String> published = findOpenApiUnder(environmentId, apiItem.getId(), true);
                if (published.isPresent()) {
                    return published;
                }
                // A draft search runs only while no draft has been found, so the draft returned
                // comes from the earliest API item that has one. Later items are still checked for
                // a published page.
                if (draft.isEmpty()) {
                    draft = findOpenApiUnder(environmentId, apiItem.getId(), false);
                }
            }
            return draft;
        } catch (TechnicalException e) {
            // A repository failure is raised rather than mapped to empty, so callers cannot
            // mistake an outage for a missing spec.
            throw new TechnicalDomainException("Failed to search Next-Gen portal navigation for OpenAPI documentation", e);
        }
    }

    /**
     * Breadth-first search of the subtree below {@code apiItemId} for a {@link PortalNavigationItem.Type#PAGE}
     * whose content is an {@link PortalPageContent.Type#OPENAPI}, considering only pages whose publication state
     * matches {@code publishedOnly}.
     */
    private Optional<String> findOpenApiUnder(String environmentId, String apiItemId, boolean publishedOnly) throws TechnicalException {
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(apiItemId);
        Set<String> seen = new HashSet<>(); // cycle guard
        // The cap counts expanded nodes, not tree levels. At most 32 distinct items, the API item
        // included, have their children fetched, each at the cost of one repository query.
        while (!pending.isEmpty() && seen.size() < MAX_NAVIGATION_DEPTH) {
            String parentId = pending.removeFirst();
            // An id reached twice, through a cycle or a repeated child, is expanded only once.
            if (!seen.add(parentId)) {
                continue;
            }
            for (PortalNavigationItem child : portalNavigationItemRepository.findAllByParentIdAndEnvironmentId(parentId, environmentId)) {
                // Children are queued before the type check, so folders and pages of the other
                // publication state are still descended through. A match returns at once, before
                // deeper levels are read.
                if (child.getId() != null) {
                    pending.add(child.getId());
                }
                // With publishedOnly true only published pages are read; with false only
                // unpublished ones are.
                if (child.getType() != PortalNavigationItem.Type.PAGE || publishedOnly != child.isPublished()) {
                    continue;
                }
                Optional<String> spec = readOpenApi(environmentId, child);
                if (spec.isPresent()) {
                    return spec;
                }
            }
        }
        return Optional.empty();
    }

    private Optional<String> readOpenApi(String environmentId, PortalNavigationItem page) throws TechnicalException {
        String contentId = portalPageContentId(page.getConfiguration());
        if (contentId == null) {
            return Optional.empty();
        }
        // Content is fetched by id alone, so the environment check below is what keeps another
        // environment's content out. A referenced non-OPENAPI content is skipped, and the search
        // goes on.
        PortalPageContent content = portalPageContentRepository.findById(contentId).orElse(null);
        if (
            content == null ||
            content.getType() != PortalPageContent.Type.OPENAPI ||
            !environmentId.equals(content.getEnvironmentId())
        ) {
            return Optional.empty();
        }
        String spec = content.getContent();
        // Blank content is treated as no spec.
        return spec == null || spec.isBlank() ? Optional.empty() : Optional.of(spec);
    }

    // Classic pages are filtered with hasUsableClassicSpec, without resolving their source.
    private Set<String> findClassicApiIdsWithOpenApiSpec() {
        try {
            // The criteria carry no environment, so ids from every environment can be returned.
            return pageRepository
                .search(new PageCriteria.Builder().referenceType(PageReferenceType.API.name()).type(CLASSIC_SWAGGER_TYPE).build())
                .stream()
                .filter(ApimApiOpenApiSpecLookup::hasUsableClassicSpec)
                .map(io.gravitee.repository.management.model.Page::getReferenceId)
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toSet());
        } catch (TechnicalException e) {
            throw new TechnicalDomainException("Failed to search Classic OpenAPI documentation pages", e);
        }
    }

    /**
     * Returns the ids of APIs having an OPENAPI portal page content, whether attached directly (via
     * automation metadata towards an API) or documenting an API through the navigation tree.
     */
    private Set<String> findNextGenApiIdsWithOpenApiSpec(String environmentId) {
        try {
            // Only OPENAPI page contents matter; they are fetched by type, then kept for this environment.
            List<PortalPageContent> contents = portalPageContentRepository
                .findAllByType(PortalPageContent.Type.OPENAPI)
                .stream()
                .filter(content -> environmentId.equals(content.getEnvironmentId()))
                .toList();
            // A mutable set is built so the navigation-tree ids can be added to it.
            Set<String> apiIds = contents
                .stream()
                .filter(ApimApiOpenApiSpecLookup::isApiAttachedOpenApi)
                .map(content -> content.getAutomationMetadata().getReferenceId())
                .collect(Collectors.toCollection(HashSet::new));
            // The filtered list is reused, so the tree walk needs no second content query.
            apiIds.addAll(findConsoleApiIdsWithOpenApiSpec(environmentId, contents));
            return apiIds;
        } catch (TechnicalException e) {
            throw new TechnicalDomainException("Failed to search Next-Gen OpenAPI documentation pages", e);
        }
    }

    /**
     * Resolves, for the Next-Gen navigation tree, the API owning each navigation item whose page references an
     * OPENAPI portal page content (the same tree shown under the API). The environment's navigation tree is loaded
     * once and walked in memory (parent/child and page->content references), and only when OPENAPI content exists,
     * rather than issuing one repository query per item.
     */
    private Set<String> findConsoleApiIdsWithOpenApiSpec(String environmentId, List<PortalPageContent> contents) throws TechnicalException {
        Map<String, PortalPageContent> openApiById = new HashMap<>();
        for (PortalPageContent content : contents) {
            // Only contents with an id and non-blank text count, matching the check in
            // readOpenApi.
            if (content.getId() != null && content.getContent() != null && !content.getContent().isBlank()) {
                openApiById.put(content.getId(), content);
            }
        }
        // Returning here skips loading the whole navigation tree of the environment.
        if (openApiById.isEmpty()) {
            return Set.of();
        }

        // One query loads every navigation item of the environment.
        List<PortalNavigationItem> items = portalNavigationItemRepository.searchByCriteria(
            PortalNavigationItemCriteria.builder().environmentId(environmentId).build()
        );
        Map<String, PortalNavigationItem> byId = new HashMap<>();
        for (PortalNavigationItem item : items) {
            if (item.getId() != null) {
                // On duplicate ids the first item wins, so parent lookups depend only on the
                // result order.
                byId.putIfAbsent(item.getId(), item);
            }
        }

        Set<String> apiIds = new HashSet<>();
        for (PortalNavigationItem item : items) {
            // Publication state is not checked here, as findOpenApiSpec also falls back to drafts.
            if (item.getType() != PortalNavigationItem.Type.PAGE) {
                continue;
            }
            String contentId = portalPageContentId(item.getConfiguration());
            if (contentId == null || !openApiById.containsKey(contentId)) {
                continue;
            }
            // A page without an API ancestor within the cap adds nothing.
            String apiId = owningApiId(item, byId);
            if (apiId != null) {
                apiIds.add(apiId);
            }
        }
        return apiIds;
    }

    /** Walks the in-memory parent chain up to the owning API navigation item, bounded like the page search. */
    private static String owningApiId(PortalNavigationItem start, Map<String, PortalNavigationItem> byId) {
        PortalNavigationItem current = start;
        // At most 32 items are visited, the start included. A longer chain, or a parent absent
        // from the map, yields null.
        for (int depth = 0; current != null && depth < MAX_NAVIGATION_DEPTH; depth++) {
            if (current.getType() == PortalNavigationItem.Type.API) {
                String apiId = current.getApiId();
                // The nearest API ancestor decides. A blank apiId there ends the walk with null
                // rather than continuing upward.
                return apiId == null || apiId.isBlank() ? null : apiId;
            }
            String parentId = current.getParentId();
            current = parentId == null ? null : byId.get(parentId);
        }
        return null;
    }

    private static String portalPageContentId(String configuration) {
        if (configuration == null || configuration.isBlank()) {
            return null;
        }
        try {
            // A JSON array or scalar configuration gives a node whose get returns null, so it
            // carries no reference.
            JsonNode id = CONFIGURATION.readTree(configuration).get(PORTAL_PAGE_CONTENT_ID);
            if (id == null || id.isNull()) {
                return null;
            }
            // asText turns a number into its text, so 42 becomes "42". An object or array value
            // gives an empty string and so null.
            String value = id.asText();
            return value == null || value.isBlank() ? null : value;
        } catch (JacksonException e) {
            // An unparseable configuration carries no content reference, so ignore it.
            return null;
        }
    }

    private Optional<String> resolveContent(Page page) {
        // The resolved content is read back from the page afterwards. On failure the inline
        // content the page already held is used instead.
        if (page.getSource() != null) {
            try {
                pageSourceDomainService.setContentFromSource(page);
            } catch (RuntimeException e) {
                // Only the exception message is logged, not the stack trace.
                log.warn("Failed to resolve page source for api page {}: {}", page.getId(), e.getMessage());
            }
        }
        String content = page.getContent();
        return content == null || content.isBlank() ? Optional.empty() : Optional.of(content);
    }

    private static boolean hasUsableClassicSpec(io.gravitee.repository.management.model.Page page) {
        return hasUsableClassicSpec(page.getContent(), page.getSource() != null);
    }

    // A Classic OpenAPI spec is usable when it has inlined content or a source to be resolved at generation time.
    private static boolean hasUsableClassicSpec(String content, boolean hasSource) {
        return (content != null && !content.isBlank()) || hasSource;
    }

    private static boolean isApiAttachedOpenApi(PortalPageContent content) {
        io.gravitee.repository.management.model.AutomationMetadata meta = content.getAutomationMetadata();
        // OPENAPI content attached to an API carries an automation metadata reference towards that API
        if (meta == null || meta.getReferenceType() != AutomationTargetReferenceType.API) {
            return false;
        }
        // Both the API reference and the content must be non-blank for the content to count.
        String apiId = meta.getReferenceId();
        String spec = content.getContent();
        return apiId != null && !apiId.isBlank() && spec != null && !spec.isBlank();
    }
}
