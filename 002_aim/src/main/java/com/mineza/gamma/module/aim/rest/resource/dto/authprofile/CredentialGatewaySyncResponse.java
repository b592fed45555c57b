package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

/**
 * Whether credential gateway sync is enabled.
 */
public record CredentialGatewaySyncResponse(boolean enabled) {}
