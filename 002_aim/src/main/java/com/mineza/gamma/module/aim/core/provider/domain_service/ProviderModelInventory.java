/*
 * Builds a flat, paged listing of models out of an already-loaded list of providers. The list
 * method pairs each model with its owning provider as an entry, keeps the entries that pass the
 * criteria, orders them with a comparator chosen by the sort, and then cuts one page out of the
 * sorted result. The reported total counts every match before paging, so callers can work out page
 * counts. No state is kept between calls.
 */
package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The model-centric read of the provider inventory: models are projected out of their owning
 * providers, then filtered, searched, sorted and paginated over an already-loaded provider list.
 */
public final class ProviderModelInventory {

    private ProviderModelInventory() {}

    /** The page criteria of a flat model listing; every filter is optional on its own. */
    public record Criteria(
        @Nullable String query,
        @Nullable UUID providerId,
        @Nullable ModelTaskType taskType,
        Sort sort
    ) {}

    /** How the flat list orders a page; ties break deterministically on name then provider. */
    public enum Sort {
        IMPORTED_DESC,
        IMPORTED_ASC,
        NAME_ASC,
        NAME_DESC,
    }

    /** One page of the flat listing plus the total number of matching entries. */
    public record Page(List<ProviderModelEntry> content, long totalElements) {}

    public static Page list(List<Provider> providers, Criteria criteria, int page, int perPage) {
        var matching = providers
            .stream()
            .flatMap(provider -> provider.models().stream().map(model -> ProviderModelEntry.of(provider, model)))
            .filter(entry -> matches(entry, criteria))
            .sorted(comparator(criteria.sort()))
            .toList();

        // Pages are one-based: page 3 with perPage 20 starts at index 40, while page 0 or a
        // negative page clamps to 0 and yields the first page.
        int from = Math.max(0, (page - 1) * perPage);
        // A page past the end gives empty content but still reports the full match count, e.g. 45
        // matches on page 4 of 20 starts at 60.
        if (from >= matching.size()) {
            return new Page(List.of(), matching.size());
        }
        // The last page is clipped: 45 matches on page 3 of 20 gives indices 40 to 44; the copy
        // detaches the page from the full match list.
        return new Page(List.copyOf(matching.subList(from, Math.min(matching.size(), from + perPage))), matching.size());
    }

    /**
     * Filters combine with AND, and a null filter lets every entry through.
     */
    private static boolean matches(ProviderModelEntry entry, Criteria criteria) {
        if (criteria.providerId() != null && !criteria.providerId().equals(entry.providerId())) {
            return false;
        }
        if (criteria.taskType() != null && entry.model().taskType() != criteria.taskType()) {
            return false;
        }
        // A null or blank query matches everything; otherwise the trimmed, lowercased text must
        // appear in the lowercased name, source model id or summary, so "GPT" matches "gpt-4o".
        String needle = criteria.query() == null ? "" : criteria.query().trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return true;
        }
        var model = entry.model();
        return (
            contains(model.name(), needle) || contains(model.sourceModelId(), needle) || contains(model.summary(), needle)
        );
    }

    private static boolean contains(@Nullable String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Ties on the primary order fall back to case-insensitive name and then to the provider id as
     * text, so equal names from two providers keep a stable order.
     */
    private static Comparator<ProviderModelEntry> comparator(Sort sort) {
        Comparator<ProviderModelEntry> primary = switch (sort) {
            // Models without an import time sort last in both import orders.
            case IMPORTED_DESC -> Comparator.comparing(
                e -> e.model().importedAt(),
                Comparator.nullsLast(Comparator.reverseOrder())
            );
            case IMPORTED_ASC -> Comparator.comparing(
                e -> e.model().importedAt(),
                Comparator.nullsLast(Comparator.naturalOrder())
            );
            case NAME_ASC -> Comparator.comparing(e -> e.model().name(), String.CASE_INSENSITIVE_ORDER);
            case NAME_DESC -> Comparator.comparing(e -> e.model().name(), String.CASE_INSENSITIVE_ORDER.reversed());
        };
        return primary
            .thenComparing(e -> e.model().name(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(e -> e.providerId().toString());
    }
}
