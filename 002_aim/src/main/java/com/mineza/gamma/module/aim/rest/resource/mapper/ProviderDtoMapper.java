/*
 * Converts provider catalog data in both directions. Inbound connection and model requests become
 * core values, with header values and task-type literals validated on the way. Core providers,
 * models and inventory entries become response DTOs. Validation failures surface as
 * ValidationDomainException with a message key. Responses expose connection header names only and
 * default a missing task type to CHAT. Each response comes with or without a propagation summary;
 * the propagation form rebuilds the plain one with that last field set.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper;

import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderEntityId;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.model.RegistryModelRef;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.InventoryModelResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderConnectionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderConnectionResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderModelDto;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderModelRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderPropagationResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderResponse;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Maps provider aggregates and write-side requests for the provider catalog APIs. */
public final class ProviderDtoMapper {

    private ProviderDtoMapper() {}

    public static ProviderResponse toResponse(Provider provider) {
        // The entity id is derived from the slug. Each model is mapped with the provider's id and
        // slug so it gets its own catalog and entity ids. The owner becomes an OwnerDto carrying
        // only the owner id. The trailing null is the propagation slot, which only the
        // two-argument overload fills.
        return new ProviderResponse(
                provider.id(),
                ProviderEntityId.of(provider.slug()),
                provider.name(),
                provider.slug(),
                provider.visibility(),
                toConnection(provider.connection()),
                provider.authProfileId(),
                provider.models().stream()
                        .map(m -> toModelDto(m, provider.id(), provider.slug()))
                        .toList(),
                provider.owner() == null ? null : new OwnerDto(provider.owner(), null, null),
                provider.createdAt(),
                provider.updatedAt(),
                null
        );
    }

    public static ProviderResponse toResponse(Provider provider, ProviderPropagation propagation) {
        // Builds the plain response first and then copies every field back out. Any field added to
        // ProviderResponse must also be copied here, or it is lost in this form.
        var base = toResponse(provider);
        return new ProviderResponse(
                base.id(), base.entityId(), base.name(), base.slug(), base.visibility(), base.connection(), base.authProfileId(),
                base.models(), base.owner(), base.createdAt(), base.updatedAt(),
                ProviderPropagationResponse.from(propagation)
        );
    }

    /**
     * Translates the inbound model DTOs to core values, resolving each task-type literal.
     * A null list stays null.
     */
    public static @Nullable List<ProviderModel> toModels(@Nullable List<ProviderModelRequest> requests) {
        // A null list is returned as null rather than as an empty list; an empty list maps to an
        // empty list.
        if (requests == null) {
            return null;
        }
        // Each task-type literal is resolved as its request is mapped, so the first unknown
        // literal throws and no list is returned. A registry reference is rebuilt from its
        // template id and model id when one is present.
        return requests.stream()
                .map(r -> new ProviderModel(
                        r.name(),
                        r.sourceModelId(),
                        taskTypeOf(r.taskType()),
                        r.summary(),
                        null,
                        // The submitted pricing override is stored without its provenance.
                        r.pricingOverride() == null ? null : r.pricingOverride().withoutProvenance(),
                        null,
                        r.registryRef() == null ? null
                                : new RegistryModelRef(r.registryRef().templateId(), r.registryRef().modelId())))
                .toList();
    }

    /** Rejects headers with a null value; a null map stays null. */
    private static @Nullable Map<String, String> headersOf(@Nullable Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        // Every entry is checked before the map is returned, so a single null value rejects the
        // whole connection with code provider.header.invalid. The map is returned as passed, not
        // copied.
        headers.forEach((name, value) -> {
            if (value == null) {
                throw new ValidationDomainException(
                        "Header [" + name + "] has an invalid value", "provider.header.invalid");
            }
        });
        return headers;
    }

    /**
     * Resolves a submitted task-type literal via {@link ModelTaskType#ofSubmitted(String)}.
     * Null/blank means "unresolved"; a non-blank literal this catalog doesn't know is rejected.
     */
    private static @Nullable ModelTaskType taskTypeOf(@Nullable String submitted) {
        // Both null and whitespace-only text, e.g. "  ", count as unresolved and yield null
        // without consulting ModelTaskType.
        if (submitted == null || submitted.isBlank()) {
            return null;
        }
        // An empty Optional from ofSubmitted means the literal is unknown; it becomes a
        // ValidationDomainException with code provider.model.taskType.invalid.
        return ModelTaskType.ofSubmitted(submitted).orElseThrow(() ->
                new ValidationDomainException(
                        "Task type [" + submitted + "] is not one this catalog knows",
                        "provider.model.taskType.invalid"));
    }

    public static ProviderConnection toConnection(ProviderConnectionRequest request) {
        // This pattern switch has no default, so the compiler requires every
        // ProviderConnectionRequest subtype to be covered. A new connection kind fails to compile
        // until a case is added here and in the response overload. Every branch validates its
        // headers through headersOf, and a null request throws NullPointerException.
        return switch (request) {
            case ProviderConnectionRequest.OpenAiCompatible c ->
                new ProviderConnection.OpenAiCompatible(c.targetUri(), headersOf(c.headers()));
            case ProviderConnectionRequest.Anthropic c ->
                new ProviderConnection.Anthropic(c.targetUri(), c.anthropicVersion(), headersOf(c.headers()));
            case ProviderConnectionRequest.Gemini c ->
                new ProviderConnection.Gemini(c.targetUri(), headersOf(c.headers()));
            // Vertex AI takes a project, region and publisher instead of a target URI.
            case ProviderConnectionRequest.VertexAi c ->
                new ProviderConnection.VertexAi(c.projectId(), c.region(), c.publisher(), headersOf(c.headers()));
            case ProviderConnectionRequest.AzureFoundry c ->
                new ProviderConnection.AzureFoundry(c.targetUri(), c.apiVersion(), c.deploymentName(), headersOf(c.headers()));
        };
    }

    /** Headers are echoed as names only; their values are not returned. */
    static ProviderConnectionResponse toConnection(ProviderConnection connection) {
        // Every response carries the service type, target URI and sorted header names. The two
        // middle slots hold the Anthropic version, or the Azure API version and deployment name,
        // and stay null for kinds that lack them.
        return switch (connection) {
            case ProviderConnection.OpenAiCompatible c -> new ProviderConnectionResponse(
                    c.serviceType(), c.targetUri(), null, null, headerNames(c.headers()));
            case ProviderConnection.Anthropic c -> new ProviderConnectionResponse(
                    c.serviceType(), c.targetUri(), c.anthropicVersion(), null, headerNames(c.headers()));
            case ProviderConnection.Gemini c -> new ProviderConnectionResponse(
                    c.serviceType(), c.targetUri(), null, null, headerNames(c.headers()));
            case ProviderConnection.AzureFoundry c -> new ProviderConnectionResponse(
                    c.serviceType(), c.targetUri(), c.apiVersion(), c.deploymentName(), headerNames(c.headers()));
            // Only Vertex AI uses the longer constructor, which adds project id, region and
            // publisher after the header names.
            case ProviderConnection.VertexAi c -> new ProviderConnectionResponse(
                    c.serviceType(), c.targetUri(), null, null, headerNames(c.headers()),
                    c.projectId(), c.region(), c.publisher());
        };
    }

    private static List<String> headerNames(Map<String, String> headers) {
        // Sorting makes the output independent of the map's iteration order; for example, keys
        // X-Trace and Authorization give [Authorization, X-Trace]. A null map gives an empty list.
        return headers == null ? List.of() : headers.keySet().stream().sorted().toList();
    }

    /** A concrete model row (a {@link ProviderModel} joined to its catalog id and entity id). */
    public static ProviderModelDto toModelDto(ProviderModel model, UUID providerId, String providerSlug) {
        // The catalog id comes from model.idIn(providerId), and the entity id from the provider
        // slug, the provider id and the model together.
        return describe(model, model.idIn(providerId), ProviderEntityId.ofModel(providerSlug, providerId, model));
    }

    /** A discovered model, described without a catalog id or entity id. */
    public static ProviderModelDto toDiscoveredModelDto(ProviderModel model) {
        // Passes null for both ids to describe; every other field matches what toModelDto
        // produces.
        return describe(model, null, null);
    }

    /** Resolves an optional task-type literal: null/blank stays null ("unresolved"), other values must be known. */
    public static @Nullable ModelTaskType optionalTaskType(@Nullable String submitted) {
        // The null/blank check repeats the one in taskTypeOf, so the outcome is the same. "" or "
        // " gives null, a known literal gives its type, and an unknown literal throws.
        return submitted == null || submitted.isBlank() ? null : taskTypeOf(submitted);
    }

    /**
     * The flattened model for the inventory view: the model's own shape plus the owning
     * provider's denormalized identity (see {@link ProviderModelEntry}).
     */
    public static InventoryModelResponse toInventoryResponse(ProviderModelEntry entry) {
        var model = entry.model();
        // Model fields come from entry.model(), and provider fields come from the entry itself. A
        // null task type defaults to CHAT as in describe, and the trailing null is the propagation
        // slot.
        return new InventoryModelResponse(
                entry.modelId(),
                entry.entityId(),
                model.name(),
                model.sourceModelId(),
                model.taskType() == null ? ModelTaskType.CHAT : model.taskType(),
                model.summary(),
                model.pricing(),
                model.pricingOverride(),
                model.importedAt(),
                entry.providerId(),
                entry.providerName(),
                entry.providerSlug(),
                entry.providerServiceType(),
                entry.providerPublisher(),
                entry.providerOwner() == null ? null : new OwnerDto(entry.providerOwner(), null, null),
                null
        );
    }

    /** Inventory entry with its propagation status. */
    public static InventoryModelResponse toInventoryResponse(ProviderModelEntry entry, ProviderPropagation propagation) {
        // Uses the same rebuild pattern as the provider response, so fields must stay in
        // constructor order and any new field must be copied here.
        var base = toInventoryResponse(entry);
        return new InventoryModelResponse(
                base.id(), base.entityId(), base.name(), base.sourceModelId(), base.taskType(), base.summary(),
                base.pricing(), base.pricingOverride(), base.importedAt(),
                base.providerId(), base.providerName(), base.providerSlug(),
                base.providerServiceType(), base.providerPublisher(), base.providerOwner(),
                ProviderPropagationResponse.from(propagation)
        );
    }

    private static ProviderModelDto describe(ProviderModel model, @Nullable UUID id, @Nullable String entityId) {
        // Shared by toModelDto and toDiscoveredModelDto, which differ only in the ids they pass
        // in.
        return new ProviderModelDto(
                id,
                entityId,
                model.name(),
                model.sourceModelId(),
                // A model without a task type is described as chat.
                model.taskType() == null ? ModelTaskType.CHAT : model.taskType(),
                model.summary(),
                model.pricing(),
                model.pricingOverride(),
                model.importedAt()
        );
    }
}
