package com.mineza.gamma.module.aim.core.model.domain_service;

import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.ModelListEntry;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelInventory;
import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Pure projection of the catalog listing: merges provider-backed models with catalog-only rows,
 * applies the filter criteria, then sorts and paginates. No IO — both ingredients are loaded by
 * the caller.
 */
public final class ModelListing {

    private ModelListing() {}

    /**
     * Filter and paging criteria for a catalog listing. A {@code null} field does not restrict.
     *
     * @param query free-text match against the model name, the provider-emitted source id and the
     *     summary
     * @param providerId only models imported from this provider; {@code null} keeps all providers
     * @param taskType only models of this capability; {@code null} keeps all tasks
     * @param sort ordering applied to the matching models
     */
    public record Criteria(@Nullable String query, @Nullable UUID providerId, @Nullable ModelTaskType taskType, ProviderModelInventory.Sort sort) {}

    /** One page of listing results. */
    public record Page(List<ModelListEntry> content, long totalElements) {}

    /**
     * Merges, filters and paginates the catalog listing. Pages are 1-based and out-of-range pages
     * are returned empty rather than rejected.
     *
     * @param providers every provider visible to the caller
     * @param catalogModels every catalog-only model visible to the caller
     * @param criteria filter and sort criteria
     * @param page 1-based page number
     * @param perPage page size
     * @return the requested page together with the total count of matching models
     */
    public static Page list(List<Provider> providers, List<Model> catalogModels, Criteria criteria, int page, int perPage) {
        // Provider-backed and catalog-only rows are merged before filtering, so the total count
        // and sort order cover both kinds together.
        List<ModelListEntry> matching = Stream.concat(
                providers.stream()
                        .flatMap(provider -> provider.models().stream()
                                .map(model -> (ModelListEntry) new ModelListEntry.OfProvider(ProviderModelEntry.of(provider, model)))),
                catalogModels.stream().<ModelListEntry>map(ModelListEntry.OfCatalog::new))
                .filter(entry -> matches(entry, criteria))
                .sorted(comparator(criteria.sort()))
                .toList();

        // Pages are 1-based: page 3 with 20 per page starts at index 40. A page of 0 or below
        // clamps to the first page.
        int from = Math.max(0, (page - 1) * perPage);
        // A page past the end returns no rows but still reports the full match count.
        if (from >= matching.size()) {
            return new Page(List.of(), matching.size());
        }
        // The last page is trimmed to the remaining rows: 45 matches, page 3, 20 per page gives
        // rows 40 to 44. The copy detaches the result from the sublist view.
        return new Page(List.copyOf(matching.subList(from, Math.min(matching.size(), from + perPage))), matching.size());
    }

    private static boolean matches(ModelListEntry entry, Criteria criteria) {
        // Catalog-only rows have no provider id, so any provider filter excludes them.
        if (criteria.providerId() != null && !criteria.providerId().equals(providerIdOf(entry))) {
            return false;
        }
        if (criteria.taskType() != null && entry.taskType() != criteria.taskType()) {
            return false;
        }
        // A null, empty or whitespace-only query keeps every row. Locale.ROOT keeps case folding
        // independent of the server locale.
        var needle = criteria.query() == null ? "" : criteria.query().trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return true;
        }
        // A null field never matches, so a query only hits rows whose name, source id or summary
        // contains it.
        return contains(entry.name(), needle)
                || contains(entry.sourceModelId(), needle)
                || contains(entry.summary(), needle);
    }

    private static @Nullable UUID providerIdOf(ModelListEntry entry) {
        return switch (entry) {
            case ModelListEntry.OfProvider provided -> provided.entry().providerId();
            case ModelListEntry.OfCatalog ignored -> null;
        };
    }

    /** Stable identity used as the final alphabetical tiebreaker so paging never slides. */
    private static String identityOf(ModelListEntry entry) {
        return switch (entry) {
            case ModelListEntry.OfProvider provided -> provided.entry().providerId() + "/" + provided.entry().modelId();
            case ModelListEntry.OfCatalog catalogued -> catalogued.model().id();
        };
    }

    private static boolean contains(@Nullable String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static Comparator<ModelListEntry> comparator(ProviderModelInventory.Sort sort) {
        Comparator<ModelListEntry> primary = switch (sort) {
            // Missing addedAt values sort last in both directions, not first when descending.
            case IMPORTED_DESC -> Comparator.comparing(ModelListEntry::addedAt, Comparator.nullsLast(Comparator.reverseOrder()));
            case IMPORTED_ASC -> Comparator.comparing(ModelListEntry::addedAt, Comparator.nullsLast(Comparator.naturalOrder()));
            case NAME_ASC -> Comparator.comparing(ModelListEntry::name, String.CASE_INSENSITIVE_ORDER);
            case NAME_DESC -> Comparator.comparing(ModelListEntry::name, String.CASE_INSENSITIVE_ORDER.reversed());
        };
        // Group comes first so every sort keeps catalog rows ahead. The name and identity
        // tiebreakers give a total order, so equal keys cannot swap between page requests.
        return Comparator.comparingInt(ModelListing::groupOf)
                .thenComparing(primary)
                .thenComparing(ModelListEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ModelListing::identityOf);
    }

    /** Keeps catalog-only rows ahead of imported models regardless of the chosen sort. */
    private static int groupOf(ModelListEntry entry) {
        return switch (entry) {
            case ModelListEntry.OfCatalog ignored -> 0;
            case ModelListEntry.OfProvider ignored -> 1;
        };
    }
}
