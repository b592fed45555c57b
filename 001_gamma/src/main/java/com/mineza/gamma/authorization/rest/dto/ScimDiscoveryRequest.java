package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * The connection details a discovery probe needs.
 *
 * @param baseUrl the SCIM service provider base URL to probe
 */
public record ScimDiscoveryRequest(
    @NotBlank @Size(max = 2048) @Pattern(regexp = "^https?://[^?#]+$") String baseUrl
) {}
