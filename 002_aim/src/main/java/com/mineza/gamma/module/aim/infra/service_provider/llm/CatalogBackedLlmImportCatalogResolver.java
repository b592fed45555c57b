package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmImportCatalogResolverPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Resolves the natural references of an exported LLM proxy document against the target
 * environment's catalog: each provider's catalog source from its source reference (name and kind),
 * and each model by its slug or queryName.
 *
 * <p>All pages are read, so that a second source sharing the name and kind is detected instead of
 * silently linking whichever one comes first.
 */
@Component
@RequiredArgsConstructor
public class CatalogBackedLlmImportCatalogResolver implements LlmImportCatalogResolverPort {

    /**
     * Passed to the slug lookup so that only model items can match.
     */
    private static final String MODEL_KIND = "model";
    /**
     * Key under which credentials may still carry the single secret.
     */
    private static final String LEGACY_SECRET_KEY = "authSecret";

    /**
     * Shared by source and item queries; the pages helper keeps fetching until the advertised
     * total is reached.
     */
    private static final int PAGE_SIZE = 100;

    private final CatalogSourceRepository catalogSourceRepository;
    private final CatalogItemRepository catalogItemRepository;

    @Override
    public LlmProvider.Catalog resolve(LlmProxyExport.Provider.Catalog provider, String environmentId) {
        LlmProxyExport.SourceRef sourceRef = provider.source();
        var source = resolveSource(environmentId, sourceRef);
        UUID sourceId = source.id();

        // Each model is resolved against the source found above, so one that belongs to a
        // different source fails the import.
        List<LlmProvider.Catalog.Model> models = provider
            .models()
            .stream()
            .map(model -> new LlmProvider.Catalog.Model(resolveModelId(environmentId, sourceId, sourceRef, model), model.aliases(), model.parametersOverride()))
            .toList();

        // Credentials may still carry the secret under the legacy "authSecret" key; it is moved to
        // the field of the resolved source's auth type.
        return new LlmProvider.Catalog(
            sourceId,
            normalizeCredentials(provider.credentials(), source.authType()),
            models,
            LlmProxyImportMappers.toEnvelopeGovernance(provider.governance())
        );
    }

    /**
     * Rewrites credentials still carrying the single secret under its legacy name onto the field of
     * the given auth type. The input is returned untouched when there is no legacy secret, the auth
     * type has no field, or that field is already set.
     */
    private static Map<String, String> normalizeCredentials(@Nullable Map<String, String> credentials, AuthMethod.Type authType) {
        // Missing credentials become an empty map, never null.
        if (credentials == null) return Map.of();
        String legacySecret = credentials.get(LEGACY_SECRET_KEY);
        Optional<String> field = LlmProviderCredentialKeys.fieldName(authType);
        // Example: with field "x", {"authSecret": "s"} becomes {"x": "s"}; if "x" is already
        // present, the input is returned as is, authSecret included.
        if (legacySecret == null || field.isEmpty() || credentials.containsKey(field.get())) {
            return credentials;
        }
        // The result is a copy, so the caller's map is never changed; LinkedHashMap keeps the
        // remaining keys in order, and the moved secret goes last.
        var normalized = new LinkedHashMap<>(credentials);
        normalized.remove(LEGACY_SECRET_KEY);
        normalized.put(field.get(), legacySecret);
        return normalized;
    }

    /**
     * Finds the provider source the reference points to, across every page.
     *
     * <p>Every candidate is compared against the whole reference, not only the kind the query
     * filtered on, and a match is accepted only when it is unique.
     *
     * @param environmentId environment scope
     * @param sourceRef natural reference exported from the source environment
     * @return the target provider's id and credential kind
     */
    private ResolvedSource resolveSource(String environmentId, LlmProxyExport.SourceRef sourceRef) {
        var matches = new ArrayList<ResolvedSource>();
        for (var source : pages(page -> findSources(environmentId, sourceRef.sourceKind(), page))) {
            if (!sourceRef.sourceKind().equals(source.sourceKind())) continue;
            // Definitions that cannot be read as a provider are skipped, so they neither match nor
            // count toward ambiguity.
            var provider = readAsProvider(source);
            if (provider.isEmpty() || !sourceRef.name().equals(provider.get().name())) continue;
            // The auth type is kept so the credentials can later be moved onto that type's field.
            matches.add(new ResolvedSource(source.id(), provider.get().authMethod().type()));
        }
        // The count is taken only after every page is read: zero means not found, two or more
        // means ambiguous, and the message reports how many matched.
        return switch (matches.size()) {
            case 0 -> throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                "No catalog source '%s' of kind '%s' found in this environment.".formatted(
                    sourceRef.name(),
                    sourceRef.sourceKind()
                )
            );
            case 1 -> matches.getFirst();
            default -> throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_AMBIGUOUS,
                "The catalog reference '%s' of kind '%s' is ambiguous: %d sources match in this environment.".formatted(
                    sourceRef.name(),
                    sourceRef.sourceKind(),
                    matches.size()
                )
            );
        };
    }

    /**
     * Reads a source's definition as an LLM provider; a definition that cannot be read as one is
     * skipped rather than failing the whole lookup.
     */
    private static Optional<LlmProviderSourceDef> readAsProvider(CatalogSource source) {
        try {
            // Only InvalidCatalogReferenceException marks a definition as unreadable; any other
            // exception still propagates.
            return AzureFoundryLlmProvider.of(source.definition());
        } catch (InvalidCatalogReferenceException e) {
            return Optional.empty();
        }
    }

    private record ResolvedSource(UUID id, AuthMethod.Type authType) {}

    private UUID resolveModelId(String environmentId, UUID sourceId, LlmProxyExport.SourceRef sourceRef, LlmProxyExport.CatalogModel modelRef) {
        // A model reference needs at least one of slug or queryName to be linked.
        if (modelRef.slug() == null && modelRef.queryName() == null) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_SOURCE_INCOMPLETE,
                "A catalog model of provider '" +
                    sourceRef.name() +
                    "' (kind '" +
                    sourceRef.sourceKind() +
                    "') declares neither a slug nor a queryName, so it cannot be linked to a local catalog model."
            );
        }
        // A slug takes precedence over a queryName.
        if (modelRef.slug() != null) {
            CatalogItem item = findBySlug(environmentId, modelRef.slug());
            // A slug that names an item other than a model is reported the same way as a missing
            // slug.
            if (!(item instanceof Model model)) {
                throw new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "No catalog model with slug '" + modelRef.slug() + "' found in this environment."
                );
            }
            if (!sourceId.equals(model.sourceId())) {
                throw new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                    "Catalog model '" + modelRef.slug() + "' does not belong to the resolved source " + sourceId + "."
                );
            }
            return model.id();
        }
        // Reached only when there is no slug, so queryName is non-null here.
        return findModelByQueryName(environmentId, sourceId, modelRef.queryName());
    }

    /**
     * Finds a query-named model across every page of the source's items.
     *
     * <p>The query filters on the source only, so {@code queryName} is matched in memory, like
     * {@link #readAsProvider}.
     *
     * @param environmentId environment scope
     * @param sourceId the resolved provider the model must belong to
     * @param queryName the name the target definition addresses the model by
     * @return the local catalog model id
     */
    private UUID findModelByQueryName(String environmentId, UUID sourceId, String queryName) {
        // Models without a definition never match a queryName.
        Predicate<Model> matches =
            model -> model.definition() != null && queryName.equals(model.definition().queryName());
        // The first match wins and later pages are not fetched; unlike sources, a second model
        // with the same queryName is not detected.
        for (var item : pages(page -> findBySourceId(environmentId, sourceId, page))) {
            if (item instanceof Model model && matches.test(model)) {
                return model.id();
            }
        }
        throw new InvalidCatalogReferenceException(
            InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
            "No catalog model named '%s' found under source %s.".formatted(queryName, sourceId)
        );
    }

    /**
     * Iterates every element of every page, fetching only as far as iteration goes.
     *
     * <p>Fetching stops on an empty page or once the advertised total has been seen, so a total
     * that is an exact multiple of the page size costs no extra empty fetch.
     *
     * @param fetch page fetcher (1-based)
     * @return a lazy iterable over all elements
     * @param <T> element type
     */
    private static <T> Iterable<T> pages(IntFunction<Page<T>> fetch) {
        // Each call to iterator() starts over from page 1 and fetches again.
        return () ->
            new Iterator<>() {
                private int page = 1;
                private long seen = 0;
                private boolean lastPageReached = false;
                private Iterator<T> current = Collections.emptyIterator();

                @Override
                public boolean hasNext() {
                    // Looping skips to the next page whenever the current one is used up, until a
                    // stop condition is met.
                    while (!current.hasNext() && !lastPageReached) {
                        Page<T> fetched = fetch.apply(page++);
                        List<T> content = fetched.content();
                        seen += content.size();
                        // With page size 100 and a total of 200, fetching stops after page 2; with
                        // 250, after page 3 (50 items). An empty page also stops, so a total that
                        // overstates the content cannot loop forever.
                        lastPageReached = content.isEmpty() || seen >= fetched.totalElements();
                        current = content.iterator();
                    }
                    return current.hasNext();
                }

                @Override
                public T next() {
                    // hasNext may fetch, so next works even without a prior hasNext call.
                    if (!hasNext()) throw new NoSuchElementException();
                    return current.next();
                }
            };
    }

    private Page<CatalogSource> findSources(String environmentId, String sourceKind, int page) {
        try {
            return catalogSourceRepository.findAll(environmentId, sourceKind, page, PAGE_SIZE);
        } catch (RuntimeException e) {
            // Repository failures become an unavailable catalog, distinct from a reference that is
            // simply not found.
            throw new CatalogUnavailableException("Catalog source repository failed while resolving import reference.", e);
        }
    }

    private CatalogItem findBySlug(String environmentId, String slug) {
        try {
            return catalogItemRepository
                .findBySlug(environmentId, MODEL_KIND, slug)
                .orElseThrow(
                    () ->
                        new InvalidCatalogReferenceException(
                            InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                            "No catalog model with slug '" + slug + "' found in this environment."
                        )
                );
        } catch (InvalidCatalogReferenceException e) {
            // The resolved miss must keep its own code rather than become an unavailable catalog.
            throw e;
        } catch (RuntimeException e) {
            throw new CatalogUnavailableException("Catalog item repository failed while resolving import reference.", e);
        }
    }

    private Page<CatalogItem> findBySourceId(String environmentId, UUID sourceId, int page) {
        try {
            return catalogItemRepository.findBySourceId(environmentId, sourceId, page, PAGE_SIZE);
        } catch (RuntimeException e) {
            throw new CatalogUnavailableException("Catalog item repository failed while resolving import reference.", e);
        }
    }
}
