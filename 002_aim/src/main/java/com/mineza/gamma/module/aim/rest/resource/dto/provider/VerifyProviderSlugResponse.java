/*
 * Answers a slug check with a single available flag.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

public record VerifyProviderSlugResponse(boolean available) {
}
