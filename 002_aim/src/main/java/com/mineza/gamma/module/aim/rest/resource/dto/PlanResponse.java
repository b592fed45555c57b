package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Plan of an LLM-proxy API, together with the id of the API it belongs to. */
public record PlanResponse(
        String id,
        String name,
        @Nullable String description,
        String apiId,
        PlanSecurityDto security,
        PlanStatus status,
        @Nullable List<String> characteristics,
        @Nullable PlanValidation validation,
        boolean commentRequired,
        @Nullable String createdAt,
        @Nullable String updatedAt,
        @Nullable String definitionVersion,
        @Nullable JsonNode flows,
        @Nullable String commentMessage,
        List<String> excludedGroups,
        List<String> tags,
        @Nullable String selectionRule,
        @Nullable String generalConditions,
        int order
) {}
