/*
 * Both methods select the same models: those carrying a pricing override whose name, lowercased
 * under the root locale, matches no stored model's name. requireRates only checks the rates of the
 * selected models. creditNew returns a list in the input order in which each selected model
 * carries the override returned by PricingOverrides.validated, and every other model is passed
 * through unchanged.
 */
package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.model.domain_service.PricingOverrides;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Handles the pricing overrides of models new to a provider: their rates are
 * required, and they are validated and credited to the acting user. Models
 * already stored keep their override as it is.
 */
public final class ProviderModelPrices {

    private ProviderModelPrices() {}

    /**
     * For example, a stored "GPT-4" exempts a declared "gpt-4", even when that model carries an
     * override.
     */
    public static void requireRates(List<ProviderModel> declared, List<ProviderModel> stored) {
        // Lowercasing under Locale.ROOT keeps the match the same whatever the default locale is.
        Set<String> owned = stored.stream().map(model -> model.name().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        declared.stream()
                .filter(model -> model.pricingOverride() != null
                        && !owned.contains(model.name().toLowerCase(Locale.ROOT)))
                .forEach(model -> PricingOverrides.requireRates(model.pricingOverride()));
    }

    /**
     * Each selected model is rebuilt with every field copied except the override. The override is
     * replaced by the result of PricingOverrides.validated, given the model's pricing, the
     * submitted override, null, the user id and name, and now.
     */
    public static List<ProviderModel> creditNew(
            List<ProviderModel> models, List<ProviderModel> stored, String userId, @Nullable String userName, Instant now) {
        Set<String> owned = stored.stream().map(model -> model.name().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        return models.stream()
                .map(model -> model.pricingOverride() != null
                        && !owned.contains(model.name().toLowerCase(Locale.ROOT))
                        ? new ProviderModel(
                                model.name(),
                                model.sourceModelId(),
                                model.taskType(),
                                model.summary(),
                                model.pricing(),
                                PricingOverrides.validated(model.pricing(), model.pricingOverride(), null, userId, userName, now),
                                model.importedAt(),
                                model.registryRef())
                        : model)
                .toList();
    }
}
