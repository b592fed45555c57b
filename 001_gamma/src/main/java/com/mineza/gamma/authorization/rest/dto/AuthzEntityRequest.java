/*
 * Request body for an entity, checked by Bean Validation. Id and type lengths are bounded by
 * AuthzEntityIdFormat, parents are validated element by element, each target is capped at 320
 * characters, and source must match the caller-source pattern.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.domain.AuthzEntityIdFormat;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.AuthzEntitySource;
import com.mineza.gamma.authorization.domain.EntityRef;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** An entity as the caller sends it; {@code source} defaults to {@code local}, and only callers' sources are accepted. */
public record AuthzEntityRequest(
    @NotBlank @Size(max = AuthzEntityIdFormat.MAX_ENTITY_ID_LENGTH) String entityId,
    @NotNull AuthzEntityKind kind,
    @NotBlank @Size(max = AuthzEntityIdFormat.MAX_ENTITY_TYPE_LENGTH) String entityType,
    Map<String, Object> attributes,
    @Valid List<EntityRef> parents,
    @Pattern(regexp = AuthzEntitySource.CALLER_SOURCE_REGEX, message = "source must be local or gravitee-catalog") String source,
    Set<@Size(max = 320) String> targets,
    Boolean active
) {
    public AuthzEntityRequest {
        // A missing source becomes LOCAL at construction, so validation and later code always see
        // a value.
        source = source == null ? AuthzEntitySource.LOCAL : source;
    }
}
