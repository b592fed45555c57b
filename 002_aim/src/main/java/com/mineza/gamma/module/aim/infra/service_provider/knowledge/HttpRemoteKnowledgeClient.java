/*
 * Fetches a remote resource over HTTP GET and returns its status, redirect target, length, content
 * type and body stream as one response record. One shared client serves every call, and each
 * request gets a fixed timeout and an Accept header that favours text.
 */
package com.mineza.gamma.module.aim.infra.service_provider.knowledge;

import com.mineza.gamma.module.aim.core.knowledge.port.service_provider.RemoteKnowledgeClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.stereotype.Component;

@Component
public class HttpRemoteKnowledgeClient implements RemoteKnowledgeClient {

    /**
     * Redirects are not followed, so a 3xx response comes back as is, with its location header
     * left for the caller to handle.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    private static final int REMOTE_FETCH_TIMEOUT_SECONDS = 15;

    @Override
    public RemoteHttpResponse get(URI uri) throws IOException, InterruptedException {
        // The body stays an open stream that the caller owns and should close.
        HttpResponse<InputStream> response = HTTP_CLIENT.send(buildRequest(uri), HttpResponse.BodyHandlers.ofInputStream());
        // A missing content-length becomes -1 and a missing content-type becomes text/plain.
        return new RemoteHttpResponse(
            response.statusCode(),
            response.headers().firstValue("location"),
            response.headers().firstValueAsLong("content-length").orElse(-1L),
            response.headers().firstValue("content-type").orElse("text/plain"),
            response.body()
        );
    }

    private static HttpRequest buildRequest(URI uri) {
        return HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(REMOTE_FETCH_TIMEOUT_SECONDS))
            .header("Accept", "text/markdown,text/plain,text/*,*/*;q=0.1")
            .header("User-Agent", "gravitee-aim-knowledge")
            .GET()
            .build();
    }
}
