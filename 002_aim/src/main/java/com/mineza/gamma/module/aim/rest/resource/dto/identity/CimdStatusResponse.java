package com.mineza.gamma.module.aim.rest.resource.dto.identity;

/** CIMD availability. */
public record CimdStatusResponse(boolean enabled) {}
