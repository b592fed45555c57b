/*
 * Response that wraps the list of audit event type names under one eventTypes field.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import java.util.List;

public record AuditEventTypesResponse(List<String> eventTypes) {
}
