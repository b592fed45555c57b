package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** @param tag the sharding tag key of the gateways that run the PDP */
public record AuthzPdpRequest(@NotBlank @Size(max = 255) String name, @NotBlank @Size(max = 255) String targetPdpId, @Size(max = 64) String tag) {}
