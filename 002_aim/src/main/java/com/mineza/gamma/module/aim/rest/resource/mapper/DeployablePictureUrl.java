package com.mineza.gamma.module.aim.rest.resource.mapper;

import jakarta.ws.rs.core.UriBuilder;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Builds the API-relative URI for a deployable's uploaded picture. Used by the LLM proxy mapper
 * so responses carry a URI to the picture rather than the image bytes.
 *
 * <p>The {@code ?hash=<updatedAt millis>} suffix acts as a cache buster: when {@code updatedAt}
 * changes, the URL changes too.
 */
public final class DeployablePictureUrl {

    private DeployablePictureUrl() {}

    /**
     * Returns the picture URI for a deployable under the module root, e.g.
     * {@code deployable/{id}/picture?hash=1715000000000}. The {@code hash} parameter is omitted
     * when {@code updatedAt} is null; see {@link #moduleRoot(UriBuilder)} for building the base.
     */
    public static String of(UriBuilder moduleBase, String id, @Nullable Instant updatedAt) {
        // clone() keeps the caller's builder unchanged, so one moduleBase can build many picture
        // URLs in turn.
        UriBuilder uri = moduleBase.clone().path("deployable").path(id).path("picture");
        if (updatedAt != null) {
            // Milliseconds since the epoch; an updatedAt of 1715000000000 ms gives
            // hash=1715000000000, and changes finer than a millisecond leave the URL the same.
            uri = uri.queryParam("hash", Long.toString(updatedAt.toEpochMilli()));
        }
        return uri.build().toString();
    }

    /**
     * Returns a builder for the parent of the given resource path, i.e. the module root when the
     * resource sits one level under it.
     */
    public static UriBuilder moduleRoot(UriBuilder currentResourceAbsolutePath) {
        // path("..") followed by normalize() drops one segment so subsequent .path(...) calls attach to the parent.
        return UriBuilder.fromUri(currentResourceAbsolutePath.clone().path("..").build().normalize());
    }
}
