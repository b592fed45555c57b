package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.LlmRouting;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** LLM-proxy listing row. */
public record LlmProxyResponse(
        String id,
        String name,
        String type,
        LlmRouting routing,
        List<LlmProviderDto> providers,
        String status,
        double cost,
        int modelCount,
        @Nullable String contextPath,
        @Nullable OwnerDto primaryOwner,
        List<String> tags,
        String pictureUrl
) {}
