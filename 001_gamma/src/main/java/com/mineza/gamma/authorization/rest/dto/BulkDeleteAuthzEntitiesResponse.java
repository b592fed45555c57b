/*
 * Outcome of a bulk delete: the ids deleted, and each failed id with a reason and message.
 */
package com.mineza.gamma.authorization.rest.dto;

import java.util.List;

public record BulkDeleteAuthzEntitiesResponse(List<String> deletedEntityIds, List<Failure> failures) {
    public record Failure(String entityId, String reason, String message) {}
}
