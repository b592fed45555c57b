package com.mineza.gamma.module.aim.core.llm.model;

import java.time.Instant;
import java.util.List;

import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * Tag order is preserved; the record never re-sorts. A {@code null} or empty tag
 * list becomes an empty immutable list.
 */
@With
public record LlmProxy(
    String id,
    String name,
    LlmType type,
    LlmRouting routing,
    List<LlmProvider> providers,
    LlmStatus status,
    double cost,
    int modelCount,
    @Nullable String contextPath,
    LlmProxyDetail.@Nullable PrimaryOwner primaryOwner,
    List<String> tags,
    @Nullable Instant updatedAt
) {
    public LlmProxy {
        // List.copyOf keeps order and throws on a null element. Empty and null input both end up
        // as the shared List.of().
        tags = tags == null || tags.isEmpty() ? List.of() : List.copyOf(tags);
    }
}
