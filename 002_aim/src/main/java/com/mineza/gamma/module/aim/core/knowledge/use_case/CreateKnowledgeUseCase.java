/*
 * Creates a knowledge entry in an environment by checking the source reference, validating uri and
 * content, deriving a slug, rejecting a slug that is already taken, and saving the result. The
 * source check runs first, so a blank or unknown sourceId fails before validation or any
 * repository call. The kind returned by the source lookup is copied onto the new entry.
 */
package com.mineza.gamma.module.aim.core.knowledge.use_case;

import com.mineza.gamma.module.aim.core.knowledge.domain_service.KnowledgeValidationDomainService;
import com.mineza.gamma.module.aim.core.knowledge.exception.InvalidKnowledgeException;
import com.mineza.gamma.module.aim.core.knowledge.exception.KnowledgeAlreadyExistsException;
import com.mineza.gamma.module.aim.core.knowledge.model.CreateKnowledgeCommand;
import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;
import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

/**
 * Creates a knowledge entry. The slug is resolved with
 * {@link CatalogEntityId#slugForCreate(String, String, String)}, and {@code uri} and {@code content} are checked by
 * {@link com.mineza.gamma.module.aim.core.knowledge.domain_service.KnowledgeValidationDomainService}.
 */
@UseCase
@AllArgsConstructor
public class CreateKnowledgeUseCase {

    private final KnowledgeRepository knowledgeRepository;
    private final KnowledgeValidationDomainService validation;
    private final CatalogSourceLookup sourceLookup;

    public Output execute(Input input) {
        CreateKnowledgeCommand command = input.command();

        // 1. Validate FK reference: sourceId must point to a known catalog source within the environment.
        if (command.sourceId() == null || command.sourceId().isBlank()) {
            // A null or blank sourceId is rejected with its own code before the lookup, so the
            // lookup never receives an empty id.
            throw new InvalidKnowledgeException("sourceId.required", "sourceId is required");
        }
        // The lookup serves as both the existence check and the source of the denormalized
        // sourceKind stored on the entry; an empty Optional becomes sourceId.unknown.
        String sourceKind = sourceLookup
            .findSourceKind(input.environmentId(), command.sourceId())
            .orElseThrow(() ->
                new InvalidKnowledgeException("sourceId.unknown", "sourceId does not reference a known source")
            );

        // 2. Validate uri and content.
        validation.validate(command.uri(), command.content());

        // 3. Resolve slug.
        String slug = CatalogEntityId.slugForCreate("knowledge", command.entityId(), command.name());

        // 4. Uniqueness check: slug must not already exist in the environment.
        knowledgeRepository
            .findBySlug(input.environmentId(), slug)
            .ifPresent(existing -> {
                // The conflict is reported with the resolved slug, not the raw entityId, so the
                // message shows the key that actually collided.
                throw new KnowledgeAlreadyExistsException(slug);
            });

        // 5. Build and persist with parentId=null.
        Instant now = Instant.now();
        // Creation and update dates share one Instant, so a new entry starts with equal
        // timestamps; the id is a random UUID string unrelated to the slug.
        Knowledge knowledge = Knowledge
            .builder()
            .id(UUID.randomUUID().toString())
            .slug(slug)
            .sourceId(command.sourceId())
            .sourceKind(sourceKind)
            .parentId(null)
            .organizationId(input.organizationId())
            .environmentId(input.environmentId())
            .creationDate(now)
            .updateDate(now)
            .metadata(command.metadata())
            .name(command.name())
            .description(command.description())
            .type(command.type())
            .uri(command.uri())
            .content(command.content())
            .build();

        // The caller receives the entity returned by save, not the locally built one.
        return new Output(knowledgeRepository.save(knowledge));
    }

    /**
     * organizationId and environmentId come from the caller context rather than from the command.
     */
    public record Input(CreateKnowledgeCommand command, String organizationId, String environmentId) {}

    public record Output(Knowledge knowledge) {}
}
