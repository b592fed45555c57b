/*
 * Models one consumer of a credential, whether it holds a snapshotted copy of it, and each place
 * it is published.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** One consumer using a credential, and where that consumer is published. */
public record CredentialUsage(String family, UUID id, String name, boolean credentialIsSnapshotted, List<PublishedIn> publishedIn) {
    public record PublishedIn(String id, String name, Instant updatedAt) {}
}
