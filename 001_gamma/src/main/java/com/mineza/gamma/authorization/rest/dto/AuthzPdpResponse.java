/*
 * REST view of a PDP, with status kept as plain text.
 */
package com.mineza.gamma.authorization.rest.dto;

import java.time.Instant;

public record AuthzPdpResponse(String id, String name, String targetPdpId, String tag, String environmentId, String status, Instant createdAt, Instant updatedAt) {}
