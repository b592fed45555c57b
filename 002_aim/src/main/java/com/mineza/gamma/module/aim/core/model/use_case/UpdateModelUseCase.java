/*
 * Updates a catalog model. It validates and resolves the source as on creation, loads the existing
 * model, applies the new slug, source, metadata and validated definition, and saves the result. It
 * then compares the stored model with the saved one and calls the propagation port only when the
 * served shape differs; otherwise it returns NONE.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.exception.InvalidModelException;
import com.mineza.gamma.module.aim.core.model.exception.ModelNotFoundException;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;
import com.mineza.gamma.module.aim.core.model.model.UpdateModelCommand;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;
import com.mineza.gamma.module.aim.core.model.port.service_provider.CatalogModelChangePropagationPort;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class UpdateModelUseCase {
    private final ModelRepository modelRepository;
    private final CatalogSourceLookup sourceLookup;
    private final CatalogModelChangePropagationPort propagation;

    public record Input(
        String organizationId,
        String environmentId,
        String id,
        UpdateModelCommand command,
        String userId,
        String userName
    ) {}

    public record Output(Model model, ProviderPropagation propagation) {}

    public Output execute(Input input) {
        UpdateModelCommand command = input.command();
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidModelException("sourceId.required", "sourceId is required");
        }
        // The source is checked before the model is loaded. A request with both an unknown source
        // and an unknown model therefore fails with the source error.
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidModelException("sourceId.unknown", "sourceId does not reference a known source"));
        Model existing = modelRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new ModelNotFoundException(input.id()));
        // The stored override is passed to validation as the previous one, or null when the model
        // has no definition.
        PricingOverride previousOverride = existing.definition() == null ? null : existing.definition().pricingOverride();
        var now = Instant.now();
        // The slug comes from the command's entity id, the current slug and the new query name.
        // One instant stamps both the override and the update.
        Model updated = existing.applyUpdate(
            CatalogEntityId.slugForUpdate("model", command.entityId(), existing.slug(), command.definition().queryName()),
            command.sourceId(),
            sourceKind,
            command.metadata(),
            command.definition().withValidatedPricingOverride(previousOverride, input.userId(), input.userName(), now),
            now
        );
        Model saved = modelRepository.save(updated);
        // The comparison runs after the save and uses the pre-update model against the saved
        // result, so propagation only follows a persisted change. The saved id is parsed as a
        // UUID, matching the random UUID text that CreateModelUseCase assigns.
        ProviderPropagation outcome = servedShapeChanged(existing, saved)
            ? propagation.propagateCatalogModel(input.organizationId(), input.environmentId(), UUID.fromString(saved.id()), input.userId())
            : ProviderPropagation.NONE;
        return new Output(saved, outcome);
    }

    // Propagate only when the served shape changed: the queryName or the effective pricing
    // amounts. Changing the slug or the metadata alone does not trigger a propagation.
    private static boolean servedShapeChanged(Model before, Model after) {
        // Only queryName and pricing amounts are compared, so a change of source alone also yields
        // NONE. Objects.equals lets a null queryName on either side compare without failing.
        return (
            !Objects.equals(queryName(before), queryName(after)) ||
            !Pricing.sameAmounts(effectivePricing(before), effectivePricing(after))
        );
    }

    private static @Nullable String queryName(Model model) {
        return model.definition() == null ? null : model.definition().queryName();
    }

    /**
     * As with queryName, a missing definition yields null rather than failing.
     */
    private static @Nullable Pricing effectivePricing(Model model) {
        return model.definition() == null ? null : model.definition().effectivePricing();
    }
}
