package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Where an auth profile is used: each usage tells whether its credential is snapshotted and where it
 * is published, alongside whether the gateway keeps the last copy.
 */
public record AuthProfileUsagesResponse(List<Usage> usages, boolean gatewayKeepsLastCopy) {

    /**
     * One place an auth profile is used. publishedIn lists where that usage is published.
     */
    public record Usage(
            String family,
            UUID id,
            String name,
            boolean credentialIsSnapshotted,
            List<PublishedIn> publishedIn) {}

    /**
     * updatedAt is serialized as a string rather than a numeric timestamp.
     */
    public record PublishedIn(
            String id,
            String name,
            @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updatedAt) {}
}
