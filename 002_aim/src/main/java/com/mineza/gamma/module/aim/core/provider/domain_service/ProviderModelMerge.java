package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Reconciles the models a caller submitted with the models already stored,
 * matched by trimmed, case-insensitive name. A known name keeps its stored
 * name, task type (when set), pricing override, import time and registry
 * reference; source model id, summary and pricing take the submitted value,
 * or the stored value when the caller left it out. A new model defaults to
 * the chat task type and is stamped as imported now.
 */
public final class ProviderModelMerge {

    private ProviderModelMerge() {}

    public static List<ProviderModel> merge(List<ProviderModel> submitted, List<ProviderModel> stored, Instant now) {
        Map<String, ProviderModel> byName = index(stored);
        // The result keeps the submitted order and holds only submitted models, so a stored model
        // that is not resubmitted drops out. Matching goes by key, so " GPT-4 " finds a stored
        // "gpt-4".
        return submitted.stream().map(model -> reconcile(model, byName.get(key(model.name())), now)).toList();
    }

    private static ProviderModel reconcile(ProviderModel submitted, @Nullable ProviderModel stored, Instant now) {
        if (stored == null) {
            return new ProviderModel(
                    submitted.name(),
                    submitted.sourceModelId(),
                    submitted.taskType() == null ? ModelTaskType.CHAT : submitted.taskType(),
                    submitted.summary(),
                    submitted.pricing(),
                    submitted.pricingOverride(),
                    now,
                    submitted.registryRef());
        }
        return new ProviderModel(
                stored.name(),
                firstNonNull(submitted.sourceModelId(), stored.sourceModelId()),
                firstNonNull(stored.taskType(), submitted.taskType()),
                firstNonNull(submitted.summary(), stored.summary()),
                firstNonNull(submitted.pricing(), stored.pricing()),
                stored.pricingOverride(),
                stored.importedAt(),
                stored.registryRef());
    }

    private static Map<String, ProviderModel> index(List<ProviderModel> models) {
        var byName = new HashMap<String, ProviderModel>(models.size());
        for (ProviderModel model : models) {
            // When two stored names fold to the same key, the first stored model wins and later
            // ones are never matched.
            byName.putIfAbsent(key(model.name()), model);
        }
        return byName;
    }

    private static String key(String name) {
        // Locale.ROOT keeps the key the same whatever the default locale is, so case folding does
        // not change with the server's language settings.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static <T> @Nullable T firstNonNull(@Nullable T preferred, @Nullable T fallback) {
        return preferred != null ? preferred : fallback;
    }
}
