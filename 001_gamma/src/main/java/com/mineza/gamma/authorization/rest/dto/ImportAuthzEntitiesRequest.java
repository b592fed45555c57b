package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.entity.model.EntityImportFormat;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * The body of an entity import.
 *
 * @param content        the import document, in the format named by {@code format}
 * @param format         which shape {@code content} is in
 * @param defaultKind    the fallback kind
 * @param overrides      the admin's changes to individual rows or stubs
 * @param planHash       the plan hash from the preview, sent back on the write
 */
public record ImportAuthzEntitiesRequest(
    @NotNull @Schema(ref = "#/components/schemas/EntityImportContent") Object content,
    EntityImportFormat format,
    AuthzEntityKind defaultKind,
    List<EntityOverride> overrides,
    String planHash
) {

    /** The admin's change to one row or stub. */
    @Schema(name = "ImportAuthzEntitiesOverride")
    public record EntityOverride(
        @Schema(description = "0-based position of the row to change, as the row's index reports it") Integer index,
        String stubType,
        String stubId,
        String entityId,
        AuthzEntityKind kind
    ) {}
}
