/*
 * Outcome of a bulk activation: the ids changed and the ids that matched no entity.
 */
package com.mineza.gamma.authorization.rest.dto;

import java.util.List;

public record BulkSetAuthzEntitiesActiveResponse(List<String> updatedEntityIds, List<String> notFoundEntityIds) {}
