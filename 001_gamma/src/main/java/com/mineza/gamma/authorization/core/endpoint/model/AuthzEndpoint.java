package com.mineza.gamma.authorization.core.endpoint.model;

/**
 * Domain view of one AuthZEN endpoint: its id, name and listener path, the {@code targetPdpId}
 * and {@code tag} it is bound to, and the path of its {@code /.well-known/authzen-configuration}
 * metadata.
 */
public record AuthzEndpoint(String id, String name, String path, String targetPdpId, String tag, String wellKnownPath) {}
