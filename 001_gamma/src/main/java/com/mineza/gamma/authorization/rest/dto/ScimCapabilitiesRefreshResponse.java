package com.mineza.gamma.authorization.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The outcome of a re-read of a stored connection's directory capabilities.
 */
public record ScimCapabilitiesRefreshResponse(
    @Schema(description = "Why the directory could not be read, absent when it was") String failure,
    @Schema(description = "What the directory said, as the capabilities read returns it") ScimDiscoveryResponse read
) {}
