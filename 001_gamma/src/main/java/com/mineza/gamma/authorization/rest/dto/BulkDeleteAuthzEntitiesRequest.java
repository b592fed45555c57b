/*
 * Ids of the entities to delete in one call; the list must not be empty.
 */
package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

public record BulkDeleteAuthzEntitiesRequest(@NotEmpty List<String> entityIds) {}
