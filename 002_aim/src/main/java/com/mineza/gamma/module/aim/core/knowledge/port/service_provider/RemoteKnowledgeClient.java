package com.mineza.gamma.module.aim.core.knowledge.port.service_provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

/**
 * Outbound port used to fetch a remote knowledge URI without the core depending on a specific HTTP toolkit.
 */
public interface RemoteKnowledgeClient {
    /**
     * Issues an HTTP {@code GET} against {@code uri}.
     *
     * @param uri absolute remote URI to fetch.
     * @return response metadata and body stream; callers must close the stream.
     * @throws IOException on network / IO failures.
     * @throws InterruptedException when the calling thread is interrupted while waiting for the transport.
     */
    RemoteHttpResponse get(URI uri) throws IOException, InterruptedException;

    /**
     * @param statusCode HTTP status code of the response.
     * @param location value of the {@code Location} header when present.
     * @param declaredContentLength declared {@code Content-Length} of the response.
     * @param contentType {@code Content-Type} header value.
     * @param body response body stream. Callers must close it.
     */
    record RemoteHttpResponse(
        int statusCode,
        Optional<String> location,
        long declaredContentLength,
        String contentType,
        InputStream body
    ) {}
}
