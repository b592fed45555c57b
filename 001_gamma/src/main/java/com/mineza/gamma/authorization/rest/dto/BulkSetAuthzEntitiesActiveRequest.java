/*
 * Sets many entities active or inactive at once; both the id list and the flag are required.
 */
package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record BulkSetAuthzEntitiesActiveRequest(@NotEmpty List<String> entityIds, @NotNull Boolean active) {}
