/*
 * A schema's text with the time it was last updated.
 */
package com.mineza.gamma.authorization.rest.dto;

import java.time.Instant;

public record AuthzSchemaResponse(String schema, Instant updatedAt) {}
