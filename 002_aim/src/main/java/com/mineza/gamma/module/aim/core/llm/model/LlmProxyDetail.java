package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import java.time.Instant;
import java.util.List;

import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * entityId may be null here. Callers that need an id should use entityIdOrDerived() rather than
 * reading entityId directly.
 */
@With
public record LlmProxyDetail(
    String id,
    @Nullable String entityId,
    String name,
    @Nullable String description,
    LlmType type,
    LlmRouting routing,
    List<LlmProvider> providers,
    LlmStatus status,
    double cost,
    int modelCount,
    @Nullable String contextPath,
    @Nullable String apiVersion,
    @Nullable Visibility visibility,
    @Nullable Instant createdAt,
    @Nullable Instant updatedAt,
    @Nullable PrimaryOwner primaryOwner
) {
    /**
     * The {@code entityId}, derived from the name when unset. The derivation is
     * {@link ProxyEntityId#LLM}.
     */
    public String entityIdOrDerived() {
        // Passes both the stored id and the name, so ProxyEntityId.LLM alone decides which one is
        // used and how the name is turned into an id.
        return ProxyEntityId.LLM.orFromName(entityId, name);
    }

    public enum Visibility { PUBLIC, PRIVATE }

    /** Primary owner. {@code type} is a free-form String. */
    public record PrimaryOwner(String id, @Nullable String displayName, @Nullable String type) {}
}
