/*
 * Loads a provider visible to the viewer, finds one of its models by its in-provider id, and saves
 * the provider with only that model replaced and the update time set from the clock. In the
 * replacement, a null task type or summary keeps the stored value, and overrideFor settles the
 * pricing override. The name, source id, base pricing, import time and registry reference are
 * copied unchanged. Consumers are asked to pick up the change only when the effective rate moved;
 * otherwise the output carries ProviderPropagation.NONE.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.model.domain_service.PricingOverrides;
import com.mineza.gamma.module.aim.core.model.exception.InvalidModelException;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModels;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelNotFoundException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderChangePropagationPort;

import io.gravitee.apim.core.UseCase;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Updates the editable fields of one model in a provider's list: task type, description and
 * pricing override.
 */
@UseCase
@AllArgsConstructor
public class UpdateProviderModelUseCase {

    private final ProviderRepository repository;
    /**
     * Read both for the override's validation time and for the provider's update time, as two
     * separate instant() calls.
     */
    private final Clock clock;
    private final ProviderChangePropagationPort propagation;

    public Output execute(Input input) {
        // A provider that exists but is not visible to the viewer fails with the same not-found
        // error as a missing one.
        Provider provider = repository
            .findById(input.environmentId(), input.providerId())
            .filter(found -> found.isVisibleTo(input.viewer()))
            .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));
        // Models are matched on the id derived within this provider, and the first match is taken;
        // no match aborts before anything is saved.
        ProviderModel stored = provider
            .models()
            .stream()
            .filter(model -> model.idIn(provider.id()).equals(input.modelId()))
            .findFirst()
            .orElseThrow(() -> new ProviderModelNotFoundException(input.modelId()));
        // A non-null summary goes through blankToNull, so null keeps the stored text while any
        // non-null value, blank or not, is taken from the request.
        ProviderModel updated = new ProviderModel(
            stored.name(), // the name is kept
            stored.sourceModelId(),
            input.taskType() == null ? stored.taskType() : input.taskType(),
            input.summary() == null ? stored.summary() : ProviderModels.blankToNull(input.summary()),
            stored.pricing(), // the base pricing is kept
            overrideFor(input, stored),
            stored.importedAt(),
            stored.registryRef() // the registry reference is kept
        );
        // replace swaps by reference, so stored must be the very instance read from
        // provider.models().
        Provider saved = repository.save(replace(provider, stored, updated, clock.instant()));
        ProviderModelEntry entry = ProviderModelEntry.of(saved, updated);
        // The decision rests on comparing effective pricing before and after, not on which input
        // fields were set.
        boolean priceChanged = !Pricing.sameRate(stored.effectivePricing(), updated.effectivePricing());
        // Only this model's name is sent, as a one-element set, with the saved provider's id and
        // the acting user.
        return new Output(
            entry,
            // Only a change of the effective rate is propagated.
            priceChanged
                ? propagation.propagateModels(
                      input.organizationId(),
                      input.environmentId(),
                      saved.id(),
                      Set.of(updated.name()),
                      input.viewer().userId()
                  )
                : ProviderPropagation.NONE
        );
    }

    /**
     * The model's pricing override: {@code clearPricingOverride} drops it and may not come with a
     * new one, an absent override keeps the stored one, and a provided override is validated
     * against the model's pricing.
     */
    private @Nullable PricingOverride overrideFor(Input input, ProviderModel stored) {
        // The clear flag is checked first, so it wins over the keep-stored branch below.
        if (input.clearPricingOverride()) {
            if (input.pricingOverride() != null) {
                // Nothing is written when the request both clears and sets an override.
                throw new InvalidModelException(
                    "pricingOverride.contradictory",
                    "A request cannot both set a custom price and clear it"
                );
            }
            return null;
        }
        // With no clear flag and no new override, the stored override is returned as is, without
        // being validated again.
        if (input.pricingOverride() == null) {
            return stored.pricingOverride();
        }
        // A new override is checked against the model's base pricing and its previous override,
        // and is stamped with the actor's id, optional display name and the current instant.
        return PricingOverrides.validated(
            stored.pricing(),
            input.pricingOverride(),
            stored.pricingOverride(),
            input.viewer().userId(),
            input.userName(),
            clock.instant()
        );
    }

    /**
     * Copies every field of the provider except the model list and the update time, which becomes
     * now.
     */
    private static Provider replace(Provider provider, ProviderModel stored, ProviderModel updated, Instant now) {
        // Matching uses ==, so only the found instance is swapped even if another entry compares
        // equal; list order is kept.
        List<ProviderModel> models = provider.models().stream().map(model -> model == stored ? updated : model).toList();
        return new Provider(
            provider.id(),
            provider.environmentId(),
            provider.name(),
            provider.slug(),
            provider.visibility(),
            provider.connection(),
            provider.authProfileId(),
            models,
            provider.owner(),
            provider.createdAt(),
            now
        );
    }

    public record Input(
        String organizationId,
        String environmentId,
        ProviderViewer viewer,
        UUID providerId,
        UUID modelId,
        @Nullable ModelTaskType taskType, // null keeps the stored task type
        @Nullable String summary, // null keeps the stored description; blank clears it
        @Nullable PricingOverride pricingOverride, // null keeps the stored override
        boolean clearPricingOverride,
        @Nullable String userName // the actor's display name, when known
    ) {}

    /**
     * propagation is NONE when the effective rate did not change.
     */
    public record Output(ProviderModelEntry entry, ProviderPropagation propagation) {}
}
