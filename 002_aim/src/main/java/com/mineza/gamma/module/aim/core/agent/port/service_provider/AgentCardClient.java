package com.mineza.gamma.module.aim.core.agent.port.service_provider;

import com.mineza.gamma.module.aim.core.agent.model.AgentCardAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

/**
 * Outbound port for fetching an A2A agent card from a remote URL.
 */
public interface AgentCardClient {
    /**
     * Fetches the agent card at the given URI using the given credentials.
     *
     * @param uri   URI to fetch.
     * @param auth  credentials; {@link AgentCardAuth#NONE} for anonymous fetches.
     */
    AgentCardHttpResponse get(URI uri, AgentCardAuth auth) throws IOException, InterruptedException;

    /**
     * Result of {@link #get(URI, AgentCardAuth)}.
     *
     * @param statusCode             HTTP status of the response.
     * @param location               value of the {@code Location} response header, if any.
     * @param declaredContentLength  declared {@code Content-Length} of the response.
     * @param body                   streamed response body.
     */
    record AgentCardHttpResponse(int statusCode, Optional<String> location, long declaredContentLength, InputStream body) {}

    /**
     * Signals that the remote requires authentication.
     */
    class AuthRequiredException extends RuntimeException {
        /**
         * Unchecked, so it can pass through the fetch service and use case without being declared.
         * The cause keeps the underlying failure.
         */
        public AuthRequiredException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
