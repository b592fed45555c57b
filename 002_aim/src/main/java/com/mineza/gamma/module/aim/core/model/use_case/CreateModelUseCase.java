/*
 * Creates a catalog model in an environment. It checks that the command names a source, resolves
 * that source's kind through the lookup, validates the pricing override, then builds the model
 * with a fresh random UUID id and saves it. The model returned by the repository, not the built
 * one, is handed back.
 */
package com.mineza.gamma.module.aim.core.model.use_case;

import com.mineza.gamma.module.aim.core.model.exception.InvalidModelException;
import com.mineza.gamma.module.aim.core.model.model.CreateModelCommand;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.ModelDefinition;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateModelUseCase {
    private final ModelRepository modelRepository;
    private final CatalogSourceLookup sourceLookup;

    public Output execute(Input input) {
        CreateModelCommand command = input.command();
        // Null and blank source ids are both rejected before any lookup, with the same error code
        // the update path uses.
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            throw new InvalidModelException("sourceId.required", "sourceId is required");
        }
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() -> new InvalidModelException("sourceId.unknown", "sourceId does not reference a known source"));
        var now = Instant.now();
        // A new model has no earlier override, so null is passed as the previous one. A single
        // instant stamps the override, the creation date and the update date.
        ModelDefinition definition = command.definition().withValidatedPricingOverride(null, input.userId(), input.userName(), now);
        Model model = Model
            .builder()
            .id(UUID.randomUUID().toString())
            .slug(CatalogEntityId.slugForCreate("model", command.entityId(), command.definition().queryName()))
            .sourceId(command.sourceId())
            .sourceKind(sourceKind)
            .parentId(null)
            .organizationId(input.organizationId())
            .environmentId(input.environmentId())
            .creationDate(now)
            .updateDate(now)
            .metadata(command.metadata())
            .definition(definition)
            .build();
        return new Output(modelRepository.save(model));
    }

    public record Input(
        CreateModelCommand command,
        String organizationId,
        String environmentId,
        String userId,
        String userName
    ) {}

    public record Output(Model model) {}
}
