package com.mineza.gamma.module.aim.rest.resource.dto.tool;

import java.util.List;

/**
 * Wire format for the capability-generation response: one
 * {@link ApiToolCapabilitiesResponse} per requested API.
 */
public record GenerateApiToolCapabilitiesResponse(List<ApiToolCapabilitiesResponse> data) {
}
