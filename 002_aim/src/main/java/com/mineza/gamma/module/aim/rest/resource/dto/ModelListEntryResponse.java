/*
 * Projects either kind of ModelListEntry into one flat JSON shape by switching on its type. Shared
 * fields come from the entry's own accessors. The provider branch takes id, entityId and the
 * provider fields from the wrapped provider entry. The catalog branch builds the entity id from
 * the model slug and leaves the task type and the provider fields null. Instants are written as
 * strings.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.module.aim.core.model.model.ModelListEntry;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.model.model.PricingOverride;
import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * JSON projection for a single {@link ModelListEntry}. Provider entries carry
 * their provider details; catalog entries leave them empty.
 */
public record ModelListEntryResponse(
        String id,
        @Nullable String entityId,
        String name,
        @Nullable String sourceModelId,
        @Nullable String summary,
        @Nullable ModelTaskType taskType,
        @Nullable Pricing pricing,
        @Nullable PricingOverride pricingOverride,
        @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Instant addedAt,
        @Nullable Integer contextWindow,
        List<String> capabilities,
        @Nullable UUID providerId,
        @Nullable String providerName,
        @Nullable String providerSlug,
        @Nullable String providerServiceType,
        ProviderConnection.VertexAi.@Nullable Publisher providerPublisher
) {

    public static ModelListEntryResponse from(ModelListEntry entry) {
        // There is no default branch, so this switch compiles only while every ModelListEntry
        // variant has a case here, and a new variant needs one.
        return switch (entry) {
            // Provider rows default a missing task type to CHAT, so they always carry one; the id
            // is the string form of the model id.
            case ModelListEntry.OfProvider p -> new ModelListEntryResponse(
                    p.entry().modelId().toString(),
                    p.entry().entityId(),
                    entry.name(),
                    entry.sourceModelId(),
                    entry.summary(),
                    entry.taskType() == null ? ModelTaskType.CHAT : entry.taskType(),
                    entry.pricing(),
                    entry.pricingOverride(),
                    entry.addedAt(),
                    entry.contextWindow(),
                    entry.capabilities(),
                    p.entry().providerId(),
                    p.entry().providerName(),
                    p.entry().providerSlug(),
                    p.entry().providerServiceType(),
                    p.entry().providerPublisher()
            );
            // Catalog rows take the catalog model id, and their entity id is qualified from the
            // slug under the "model" kind. The taskType and all five provider fields stay null.
            case ModelListEntry.OfCatalog c -> new ModelListEntryResponse(
                    c.model().id(),
                    CatalogEntityId.qualify("model", c.model().slug()),
                    entry.name(),
                    entry.sourceModelId(),
                    entry.summary(),
                    null,
                    entry.pricing(),
                    entry.pricingOverride(),
                    entry.addedAt(),
                    entry.contextWindow(),
                    entry.capabilities(),
                    null, null, null, null, null
            );
        };
    }

    /**
     * Repeats the STRING shape on the accessor, which Jackson reads when serialising record
     * properties, so addedAt is written as a string however the annotation is resolved.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Override
    public @Nullable Instant addedAt() {
        return addedAt;
    }
}
