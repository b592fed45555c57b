package com.mineza.gamma.module.aim.catalog.imports;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import com.mineza.gamma.module.aim.catalog.def.Pricing;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.shared.EntityIdSlug;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.dao.DuplicateKeyException;

/**
 * Serves the LLM provider source integration templates and imports or re-syncs
 * provider models from them.
 */
public class LlmProviderIntegrationCatalog {

    /**
     * Volatile so a swap by refreshTemplates is seen by reader threads without locking.
     */
    private volatile List<SourceIntegrationTemplate> templates;
    private final CatalogItemRepository itemRepository;
    private final CatalogSourceRepository sourceRepository;

    /** Loads the bundled integration set (no remote URL). */
    public LlmProviderIntegrationCatalog(CatalogItemRepository itemRepository, CatalogSourceRepository sourceRepository) {
        // Remote is disabled here, so only the bundled file is read; a missing or unreadable
        // resource throws IllegalStateException.
        this(itemRepository, sourceRepository, new LlmProvidersTemplateLoader(false, null).load());
    }

    /** Uses an externally-loaded set of integrations (fetched remotely or from the packaged resource). */
    public LlmProviderIntegrationCatalog(
        CatalogItemRepository itemRepository,
        CatalogSourceRepository sourceRepository,
        List<SourceIntegrationTemplate> templates) {
        this.templates = templates;
        this.itemRepository = itemRepository;
        this.sourceRepository = sourceRepository;
    }

    public List<SourceIntegrationTemplate> templates() {
        return templates;
    }

    /** Swaps the served set in place. The reference swap is atomic, so concurrent readers see either the old or the new set. */
    public void refreshTemplates(List<SourceIntegrationTemplate> newTemplates) {
        this.templates = newTemplates;
    }

    public Optional<SourceIntegrationTemplate> findBySourceKind(String sourceKind) {
        // If several templates share a sourceKind, the first wins. A null sourceKind throws
        // NullPointerException.
        return templates.stream().filter(t -> sourceKind.equals(t.sourceKind())).findFirst();
    }

    /**
     * Lists all candidate models from a provider source that can be imported.
     *
     * @param envId the environment of the source
     * @param sourceId the source to list candidates for
     * @return list of import candidates with duplicate detection
     */
    public List<ModelImportCandidate> listImportCandidates(String envId, UUID sourceId) {
        CatalogSource source = sourceRepository
            .findById(envId, sourceId)
            .orElseThrow(() -> new IllegalArgumentException("Source not found: " + sourceId));
        SourceIntegrationTemplate template = findBySourceKind(source.sourceKind())
            .orElseThrow(() -> new IllegalArgumentException("No template for sourceKind: " + source.sourceKind()));

        // Get set of already-imported model query names for this source
        Set<String> alreadyImported = importedQueryNames(envId, sourceId);

        // The already-imported flag matches template model ids against stored queryNames, which
        // holds because import saves the candidate id as queryName.
        return template
            .models()
            .stream()
            .map(m ->
                new ModelImportCandidate(
                    m.id(),
                    m.name(),
                    template.name(),
                    m.family(),
                    m.contextWindow(),
                    m.capabilities(),
                    withAsOf(m.pricing(), template.pricingAsOf()),
                    alreadyImported.contains(m.id())
                )
            )
            .toList();
    }

    /**
     * Imports a subset of models from a provider source.
     *
     * @param envId the environment of the source
     * @param orgId the organization owning the imported models
     * @param sourceId the source to import models from
     * @param request the selection of candidates to import
     * @return result with counts + imported models
     */
    public ModelImportResult importModels(String envId, String orgId, UUID sourceId, ModelImportRequest request) {
        CatalogSource source = sourceRepository
            .findById(envId, sourceId)
            .orElseThrow(() -> new IllegalArgumentException("Source not found: " + sourceId));

        SourceIntegrationTemplate template = findBySourceKind(source.sourceKind())
            .orElseThrow(() -> new IllegalArgumentException("No template for sourceKind: " + source.sourceKind()));

        // Rebuild candidates (same logic as listImportCandidates)
        List<ModelImportCandidate> candidates = template
            .models()
            .stream()
            .map(m ->
                new ModelImportCandidate(
                    m.id(),
                    m.name(),
                    template.name(),
                    m.family(),
                    m.contextWindow(),
                    m.capabilities(),
                    withAsOf(m.pricing(), template.pricingAsOf()),
                    false
                )
            )
            .toList();

        // Candidates are built with the flag false; importModelsFromCandidates re-reads the
        // imported query names itself.
        return importModelsFromCandidates(envId, orgId, source, candidates, request);
    }

    /**
     * Imports from a pre-built list of candidates.
     *
     * @param envId the environment of the source
     * @param orgId the organization owning the imported models
     * @param source the source
     * @param candidates the available candidates
     * @param request the selection to import
     * @return import result
     */
    public ModelImportResult importModelsFromCandidates(
        String envId,
        String orgId,
        CatalogSource source,
        List<ModelImportCandidate> candidates,
        ModelImportRequest request
    ) {
        // Build a lookup map
        Map<String, ModelImportCandidate> candidatesById = candidates
            .stream()
            .collect(Collectors.toMap(ModelImportCandidate::candidateId, c -> c, (a, b) -> a));

        // Track which query names are already imported
        Set<String> alreadyImported = importedQueryNames(envId, source.id());

        List<Model> imported = new ArrayList<>();
        int skipped = 0;

        // Iterate request, deduplicating candidateIds (a caller-supplied duplicate
        // would otherwise insert the same queryName twice inside this loop, which
        // the alreadyImported check below does not catch since it only sees the
        // pre-existing set).
        Set<String> seen = new HashSet<>();
        for (String candidateId : request.candidateIds()) {
            if (!seen.add(candidateId)) {
                skipped++;
                continue;
            }
            // An id not offered by the template is counted as skipped, not reported as an error.
            ModelImportCandidate candidate = candidatesById.get(candidateId);
            // candidateId is checked against stored queryNames; they are the same value for
            // imported models.
            if (candidate == null || alreadyImported.contains(candidateId)) {
                skipped++;
                continue;
            }

            // Create the model item
            Instant now = Instant.now();
            // The slug is derived from the candidate id; parentId, metadata and description start
            // as null.
            Model model = new Model(
                UUID.randomUUID(),
                EntityIdSlug.toSlug(candidateId),
                source.id(),
                source.sourceKind(),
                null,
                envId,
                orgId,
                now,
                now,
                null,
                new ModelDefinition(
                    candidate.name(),
                    candidateId,
                    candidate.provider(),
                    candidate.family(),
                    candidate.contextWindow(),
                    candidate.capabilities(),
                    candidate.pricing(),
                    null
                )
            );

            // Each model is saved on its own, so earlier saves stay if a later save fails with
            // anything other than DuplicateKeyException.
            try {
                itemRepository.save(model);
                imported.add(model);
            } catch (DuplicateKeyException e) {
                // A duplicate rejected by the repository counts as an
                // already-imported candidate.
                skipped++;
            }
        }

        // Example: request [a, a, b, x], where b is already imported and x is unknown, gives 1
        // imported and 3 skipped.
        return new ModelImportResult(imported.size(), skipped, imported);
    }

    /**
     * Fetch the set of query names already imported from the given source.
     */
    private Set<String> importedQueryNames(String envId, UUID sourceId) {
        // Try-with-resources closes the repository stream. Non-Model items and models without a
        // queryName are ignored.
        try (var items = itemRepository.streamBySource(envId, "model", sourceId)) {
            return items
                .filter(Model.class::isInstance)
                .map(item -> (Model) item)
                .filter(m -> m.definition() != null && m.definition().queryName() != null)
                .map(m -> m.definition().queryName())
                .collect(Collectors.toSet());
        }
    }

    /**
     * Re-syncs already-imported models of a source against the provider's current
     * model registry, refreshing the registry metadata (provider, pricing, context
     * window, capabilities, family) in place and reporting how many new
     * candidates the provider now offers.
     *
     * <p>Models that have left the registry are never deleted; the result only
     * counts them.
     */
    public ModelResyncResult resyncModels(String envId, UUID sourceId) {
        CatalogSource source = sourceRepository
            .findById(envId, sourceId)
            .orElseThrow(() -> new IllegalArgumentException("Source not found: " + sourceId));
        SourceIntegrationTemplate template = findBySourceKind(source.sourceKind())
            .orElseThrow(() -> new IllegalArgumentException("No template for sourceKind: " + source.sourceKind()));

        // If ids are duplicated, the merge function keeps the first; without it toMap would throw
        // IllegalStateException.
        Map<String, ProviderModelCandidate> candidatesByQueryName = template
            .models()
            .stream()
            .collect(Collectors.toMap(ProviderModelCandidate::id, c -> c, (a, b) -> a));

        Set<String> importedQueryNames = new HashSet<>();
        List<CatalogItem> changed = new ArrayList<>();
        int unchanged = 0;
        int notInRegistry = 0;

        // Changes are only collected while the stream is open and are written after it closes.
        try (var existing = itemRepository.streamBySource(envId, "model", sourceId)) {
            Iterator<CatalogItem> it = existing.iterator();
            while (it.hasNext()) {
                CatalogItem item = it.next();
                if (!(item instanceof Model model)) {
                    continue;
                }
                ModelDefinition def = model.definition();
                // A model with no definition or no queryName is counted as notInRegistry.
                String queryName = def == null ? null : def.queryName();
                ProviderModelCandidate candidate = queryName == null ? null : candidatesByQueryName.get(queryName);
                if (candidate == null) {
                    notInRegistry++;
                    continue;
                }
                // Only models still in the registry are recorded here, and newAvailable is
                // computed from them.
                importedQueryNames.add(queryName);

                ModelDefinition refreshed = refreshFromRegistry(def, candidate, template);
                if (!registryDataChanged(def, refreshed)) {
                    unchanged++;
                    continue;
                }
                // withDefinition also bumps the update timestamp.
                changed.add(withDefinition(model, refreshed));
            }
        }

        // Persist all changed items in one call.
        itemRepository.saveAll(changed);

        int updated = changed.size();
        // Example: registry {a, b, c} with only a imported gives newAvailable 2.
        int newAvailable = (int) candidatesByQueryName
            .keySet()
            .stream()
            .filter(id -> !importedQueryNames.contains(id))
            .count();
        // The last two counts are always 0 in this method.
        return new ModelResyncResult(updated, unchanged, notInRegistry, newAvailable, 0, 0);
    }

    /**
     * Refreshes the registry-sourced fields of an existing model: name, query name
     * and description are kept. The provider is reset to the template name, as on
     * import.
     */
    private static ModelDefinition refreshFromRegistry(
        ModelDefinition existing,
        ProviderModelCandidate c,
        SourceIntegrationTemplate t
    ) {
        // A missing registry price keeps the stored pricing. Family, context window and
        // capabilities are replaced even when the registry value is null.
        Pricing pricing = c.pricing() != null ? withAsOf(c.pricing(), t.pricingAsOf()) : existing.pricing();
        return new ModelDefinition(
            existing.name(),
            existing.queryName(),
            t.name(),
            c.family(),
            c.contextWindow(),
            c.capabilities(),
            pricing,
            existing.description()
        );
    }

    /**
     * Name, query name and description are not compared because refresh keeps them. Pricing asOf
     * is ignored, so a new snapshot date alone causes no write.
     */
    private static boolean registryDataChanged(ModelDefinition current, ModelDefinition next) {
        return (
            !Objects.equals(current.provider(), next.provider()) ||
            !Objects.equals(current.family(), next.family()) ||
            !Objects.equals(current.contextWindow(), next.contextWindow()) ||
            capabilitiesChanged(current.capabilities(), next.capabilities()) ||
            pricingChanged(current.pricing(), next.pricing())
        );
    }

    /**
     * Order and duplicates are ignored, and null counts as empty: [a, b] and [b, a, a] are treated
     * as equal.
     */
    private static boolean capabilitiesChanged(List<String> current, List<String> next) {
        Set<String> a = current == null ? Set.of() : new HashSet<>(current);
        Set<String> b = next == null ? Set.of() : new HashSet<>(next);
        return !a.equals(b);
    }

    private static boolean pricingChanged(Pricing current, Pricing next) {
        if (current == null || next == null) {
            // Both null: unchanged. Only one side null: changed.
            return current != next;
        }
        // Semantic comparison: 1.5 -> 1.50 on the provider side must not force a write.
        return (
            !sameAmount(current.inputPer1M(), next.inputPer1M()) ||
            !sameAmount(current.outputPer1M(), next.outputPer1M()) ||
            !Objects.equals(current.currency(), next.currency())
        );
    }

    /**
     * compareTo ignores scale, whereas equals would treat 1.5 and 1.50 as different.
     */
    private static boolean sameAmount(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }

    /**
     * Keeps id, slug, creation date and metadata; only the update date becomes now.
     */
    private static Model withDefinition(Model model, ModelDefinition definition) {
        return new Model(
            model.id(),
            model.slug(),
            model.sourceId(),
            model.sourceKind(),
            model.parentId(),
            model.environmentId(),
            model.organizationId(),
            model.creationDate(),
            Instant.now(),
            model.metadata(),
            definition
        );
    }

    /**
     * Stamps pricing with the template's snapshot date.
     */
    private static Pricing withAsOf(Pricing pricing, String asOf) {
        // Null pricing stays null. Any existing asOf is replaced.
        return pricing == null
            ? null
            : pricing.withAsOf(asOf);
    }
}
