/*
 * Carries content fetched from a remote knowledge URI, with its name, description, content type
 * and byte size.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

public record RemoteKnowledgeFetchResponse(
        String name,
        String description,
        String uri,
        String contentType,
        String content,
        int sizeBytes
) {}
