/*
 * Request body that names an LLM proxy whose entity id is to be checked.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import jakarta.validation.constraints.NotBlank;

public record VerifyLlmProxyEntityIdRequest(
        @NotBlank String name
) {}
