/*
 * Holds the detail view of an LLM proxy for responses. Providers are kept as LlmProviderDto
 * values, so each is written with its "kind" property and, for inline ones, with the "type" of its
 * authentication. Timestamps are strings that are already formatted, and the entity id, context
 * path, API version, visibility, dates and primary owner may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmRouting;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record LlmProxyDetailResponse(
                                     String id,
                                     @Nullable String entityId,
                                     String name,
                                     String type,
                                     LlmRouting routing,
                                     List<LlmProviderDto> providers,
                                     String status,
                                     double cost,
                                     int modelCount,
                                     @Nullable String contextPath,
                                     @Nullable String apiVersion,
                                     LlmProxyDetail.@Nullable Visibility visibility,
                                     @Nullable String createdAt,
                                     @Nullable String updatedAt,
                                     @Nullable OwnerDto primaryOwner) {
}
