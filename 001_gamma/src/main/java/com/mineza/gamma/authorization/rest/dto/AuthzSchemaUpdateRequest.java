/*
 * Body for updating a schema; unlike the create request, no field is required.
 */
package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.Size;

import java.util.Set;

public record AuthzSchemaUpdateRequest(@Size(max = 255) String name, String schema, Set<@Size(max = 320) String> targets) {}
