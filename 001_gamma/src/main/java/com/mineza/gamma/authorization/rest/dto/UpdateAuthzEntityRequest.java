/*
 * Entity update body; each parent is validated in turn, and each target string may hold at most
 * 320 characters.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.domain.EntityRef;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record UpdateAuthzEntityRequest(
    Map<String, Object> attributes,
    @Valid List<EntityRef> parents,
    // nullable
    Set<@Size(max = 320) String> targets,
    // nullable
    Boolean active
) {

    /**
     * Shorthand that leaves targets and active null.
     */
    public UpdateAuthzEntityRequest(Map<String, Object> attributes, List<EntityRef> parents) {
        this(attributes, parents, null, null);
    }

}
