/*
 * Holds a stored credential's metadata and encrypted secrets, and decides who may manage it.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

/** A stored credential of an environment; its secrets stay encrypted. */
public record AuthProfile(
    UUID id,
    String environmentId,
    String name,
    AuthProfileStrategy strategy,
    String encryptedCredentials,
    @Nullable String owner,
    @Nullable Instant expiresAt,
    AuthProfileOrigin origin,
    Instant createdAt,
    Instant updatedAt,
    @Nullable Instant credentialsRotatedAt,
    @Nullable String serviceId
) {
    /** A credential nobody says otherwise of was made by a user. */
    public AuthProfile {
        // A null origin becomes USER, so origin is never null once the record is built.
        origin = origin == null ? AuthProfileOrigin.USER : origin;
    }

    /** A SYSTEM credential is managed by the platform; otherwise administrators and the owner manage it. */
    public boolean isManageableBy(CredentialActor actor) {
        // SYSTEM blocks everyone, administrators included; otherwise an administrator passes, as
        // does a user whose id equals a non-null owner, so a non-admin fails when owner is null.
        return origin != AuthProfileOrigin.SYSTEM && (actor.admin() || (owner != null && Objects.equals(owner, actor.userId())));
    }
}
