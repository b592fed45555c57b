package com.mineza.gamma.module.aim.rest.resource.dto.tool;

/**
 * An error emitted during capability generation. Carries the path-pointer key
 * and the human message.
 */
public record CapabilityGenerationErrorResponse(String key, String message) {
}
