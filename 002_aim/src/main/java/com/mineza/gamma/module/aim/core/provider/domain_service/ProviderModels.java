/*
 * requireValid rejects an empty list, blank names and names repeated regardless of case, and
 * returns a copy with trimmed names. requireDistinctEntityIds and
 * requireDistinctEntityIdsInListing share one private check. That check fails when
 * ProviderEntityId.modelSegment gives the same value for two differently named models, unless both
 * names were in the previous list. The two public methods differ only in the error message.
 */
package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.model.ProviderEntityId;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The invariants a provider's model list must hold: names are trimmed,
 * non-blank and unique regardless of case, and no two models may share an
 * entity ID.
 */
public final class ProviderModels {

    private ProviderModels() {}

    /** Pure validation and normalization - no context lookups. */
    public static List<ProviderModel> requireValid(List<ProviderModel> models) {
        // An empty list is an error, whereas a null list never reaches this method:
        // ProviderModelResolution skips validation when nothing is declared.
        if (models.isEmpty()) {
            throw new ValidationDomainException("At least one model is required when the list is supplied", "provider.models.empty");
        }
        var seen = new HashSet<String>();
        for (ProviderModel model : models) {
            String name = model.name().trim();
            if (name.isEmpty()) {
                throw new ValidationDomainException("Model names cannot be blank", "provider.model.name.required");
            }
            // The set holds trimmed, lowercased names, so "GPT-4" followed by " gpt-4 " fails on
            // the second model.
            if (!seen.add(name.toLowerCase(Locale.ROOT))) {
                throw new ValidationDomainException(
                        "Model [" + name + "] is listed twice; a provider addresses each model by a unique name",
                        "provider.model.duplicate");
            }
        }
        // The mapping runs only after every model has passed, so no partly normalized list is
        // returned. Blank source ids and summaries become null, and the other fields are carried
        // over as they are.
        return models.stream()
                .map(model -> new ProviderModel(
                        model.name().trim(),
                        blankToNull(model.sourceModelId()),
                        model.taskType(),
                        blankToNull(model.summary()),
                        model.pricing(),
                        model.pricingOverride(),
                        model.importedAt(),
                        model.registryRef()))
                .toList();
    }

    /**
     * Fails when two models with different names would map to the same
     * entity ID, unless both were already in the previous list.
     */
    public static void requireDistinctEntityIds(UUID providerId, List<ProviderModel> models, List<ProviderModel> previous) {
        requireDistinctEntityIds(providerId, models, previous, false);
    }

    /**
     * The same check for a list the service reported; the error points at
     * declaring the models by hand.
     */
    public static void requireDistinctEntityIdsInListing(UUID providerId, List<ProviderModel> models, List<ProviderModel> previous) {
        requireDistinctEntityIds(providerId, models, previous, true);
    }

    private static void requireDistinctEntityIds(
            UUID providerId, List<ProviderModel> models, List<ProviderModel> previous, boolean listedByTheService) {
        // kept holds the normalized names from the previous list and is used to tolerate
        // collisions that already existed.
        var kept = new HashSet<String>();
        previous.forEach(old -> kept.add(nameKey(old.name())));
        var seen = new HashMap<String, String>();
        for (ProviderModel model : models) {
            // putIfAbsent returns the name that first claimed this segment, or null when this
            // model is the first to claim it.
            String other = seen.putIfAbsent(ProviderEntityId.modelSegment(providerId, model), model.name());
            // A collision fails only when the two names still differ after trimming and ignoring
            // case, and at least one of them is not in the previous list. For example, "x" and "y"
            // sharing a segment pass if both were kept, but fail once either one is new.
            if (other != null && !nameKey(other).equals(nameKey(model.name()))
                    && (!kept.contains(nameKey(other)) || !kept.contains(nameKey(model.name())))) {
                throw new ValidationDomainException(
                        "Models [" + other + "] and [" + model.name() + "] would share the same entity ID; "
                                + (listedByTheService
                                        ? "the service lists both, so declare the model list by hand to keep only one of them"
                                        : "keep only one of them"),
                        "provider.model.entity_id.duplicate");
            }
        }
    }

    /**
     * This is the same trim-and-lowercase key that ProviderModelMerge uses to match names.
     */
    private static String nameKey(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or whitespace-only input gives null; any other value comes back trimmed, so "  id "
     * becomes "id".
     */
    public static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
