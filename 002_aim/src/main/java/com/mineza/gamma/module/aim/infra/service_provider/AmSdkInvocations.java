/*
 * Bridges asynchronous AM SDK calls to blocking code, mapping failures to AmUpstreamException with
 * an HTTP status, and 404s on agent calls to AgentNotFoundException.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.exception.AgentNotFoundException;
import com.mineza.gamma.module.aim.core.identity.exception.AmUpstreamException;
import io.gravitee.am.sdk.management.ApiException;
import io.vertx.core.Future;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Waits for AM SDK calls and turns their failures into the module's exceptions. */
public final class AmSdkInvocations {

    private static final long TIMEOUT_SECONDS = 30;
    private static final ObjectMapper JSON = new ObjectMapper();

    private AmSdkInvocations() {}

    /** @throws AmUpstreamException with AM's status when AM refuses, 502 when it cannot be reached */
    public static <T> T await(Future<T> future) {
        try {
            // Blocks the calling thread for at most TIMEOUT_SECONDS until the Vert.x future
            // completes.
            return future.toCompletionStage().toCompletableFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // An ApiException means AM answered with an error, so its status code is kept and the
            // message from its body is appended when present.
            if (e.getCause() instanceof ApiException api) {
                throw new AmUpstreamException(describeBody(api.getResponseBody(), "AM request failed"), api.getCode(), api);
            }
            throw new AmUpstreamException("AM could not be reached: " + e.getCause().getMessage(), 502, e.getCause());
        } catch (TimeoutException e) {
            throw new AmUpstreamException("AM did not answer in time", 504, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new AmUpstreamException("Interrupted while waiting for AM", 502, e);
        }
    }

    /** Like {@link #await}; a 404 from AM means the agent does not exist. */
    public static <T> T awaitAgent(Future<T> future, String agentId) {
        try {
            return await(future);
        } catch (AmUpstreamException e) {
            // upstreamStatus is checked for null before unboxing; only 404 is converted, every
            // other failure is rethrown unchanged.
            if (e.upstreamStatus() != null && e.upstreamStatus() == 404) {
                throw new AgentNotFoundException(agentId);
            }
            throw e;
        }
    }

    /** AM's own error message when its body carries one, else the fallback. */
    public static String describeBody(String body, String fallback) {
        if (body == null || body.isBlank()) {
            return fallback;
        }
        try {
            JsonNode message = JSON.readTree(body).get("message");
            // Example: body {"message":"Domain not found"} with fallback AM request failed gives
            // AM request failed: Domain not found; a missing, non-text or blank message gives the
            // fallback alone.
            return message != null && message.isTextual() && !message.asText().isBlank() ? fallback + ": " + message.asText() : fallback;
        } catch (Exception e) {
            // Any parse failure, such as a body that is not JSON, yields the fallback instead of
            // raising a second error.
            return fallback;
        }
    }
}
