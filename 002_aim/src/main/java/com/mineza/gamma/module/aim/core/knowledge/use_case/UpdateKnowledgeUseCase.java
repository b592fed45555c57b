/*
 * Updates an existing knowledge entry. It checks the source reference, validates uri and content,
 * loads the entry, resolves the slug from the command and the stored slug, then saves a modified
 * copy. The source and content checks run before the lookup, so a bad request fails with a
 * validation error even when the id does not exist. The id, creation date, parent and environment
 * carry over from the stored entry through applyUpdate.
 */
package com.mineza.gamma.module.aim.core.knowledge.use_case;

import com.mineza.gamma.module.aim.core.knowledge.domain_service.KnowledgeValidationDomainService;
import com.mineza.gamma.module.aim.core.knowledge.exception.InvalidKnowledgeException;
import com.mineza.gamma.module.aim.core.knowledge.exception.KnowledgeNotFoundException;
import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;
import com.mineza.gamma.module.aim.core.knowledge.model.UpdateKnowledgeCommand;
import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.AllArgsConstructor;

/**
 * Mutates a knowledge entry. The slug is resolved with
 * {@link CatalogEntityId#slugForUpdate(String, String, String, String)} from the command and the existing slug.
 */
@UseCase
@AllArgsConstructor
public class UpdateKnowledgeUseCase {

    private final KnowledgeRepository knowledgeRepository;
    private final KnowledgeValidationDomainService validation;
    private final CatalogSourceLookup sourceLookup;

    public Output execute(Input input) {
        UpdateKnowledgeCommand command = input.command();

        // 1. Validate FK reference: sourceId must point to a known catalog source within the environment.
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            // Same rule as creation: a null or blank sourceId fails early with sourceId.required.
            throw new InvalidKnowledgeException("sourceId.required", "sourceId is required");
        }
        // sourceKind is looked up again on every update, so changing sourceId also refreshes the
        // denormalized kind.
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() ->
                new InvalidKnowledgeException("sourceId.unknown", "sourceId does not reference a known source")
            );

        // 2. Validate uri and content.
        validation.validate(command.uri(), command.content());

        // 3. Find the existing entry.
        Knowledge existing = knowledgeRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new KnowledgeNotFoundException(input.id()));

        // 4. Resolve the new slug.
        String newSlug = CatalogEntityId.slugForUpdate("knowledge", command.entityId(), existing.slug(), command.name());

        // 5. Apply mutation.
        Knowledge updated = existing.applyUpdate(
            newSlug,
            command.sourceId(),
            sourceKind,
            command.metadata(),
            command.name(),
            command.description(),
            command.type(),
            command.uri(),
            command.content(),
            Instant.now()
        );

        // applyUpdate replaces every mutable field with the command's value, including nulls, so
        // an omitted description, metadata, type, uri or content is cleared rather than kept; the
        // update date becomes the current time.
        return new Output(knowledgeRepository.save(updated));
    }

    /**
     * id selects the stored entry; the command's entityId is used only for slug resolution.
     */
    public record Input(String environmentId, String id, UpdateKnowledgeCommand command) {}

    public record Output(Knowledge knowledge) {}
}
