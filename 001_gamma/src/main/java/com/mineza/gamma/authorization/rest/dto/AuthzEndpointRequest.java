package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** @param name the API name; when omitted the use case derives one from the PDP */
public record AuthzEndpointRequest(@NotBlank @Size(max = 512) String path, @Size(max = 255) String name) {}
