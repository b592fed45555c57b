/*
 * Input for CreateAuthzPdpUseCase; targetPdpId must be non-blank and contain no @.
 */
package com.mineza.gamma.authorization.core.pdp.model;

public record CreateAuthzPdpCommand(String environmentId, String name, String targetPdpId, String tag) {}
