package com.mineza.gamma.authorization.rest.dto;

/** @param wellKnownPath the AuthZEN metadata path, or null when another API already holds it */
public record AuthzEndpointResponse(String id, String name, String path, String targetPdpId, String tag, String wellKnownPath) {}
