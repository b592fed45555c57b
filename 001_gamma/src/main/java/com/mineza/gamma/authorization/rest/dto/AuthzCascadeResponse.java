/*
 * REST view of a cascade result: the ids of the entities deleted and of those detached, passed
 * across unchanged.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.entity.model.AuthzCascadeResult;

import java.util.List;

public record AuthzCascadeResponse(List<String> deletedEntityIds, List<String> detachedEntityIds) {
    public static AuthzCascadeResponse from(AuthzCascadeResult result) {
        return new AuthzCascadeResponse(result.deletedEntityIds(), result.detachedEntityIds());
    }
}
