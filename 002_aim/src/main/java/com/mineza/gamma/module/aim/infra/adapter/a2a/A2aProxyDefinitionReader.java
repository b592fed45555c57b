package com.mineza.gamma.module.aim.infra.adapter.a2a;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.endpointgroup.AbstractEndpointGroup;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Reads the A2A gateway's routing facts out of a v4 deployed definition: the
 * context path ({@code listeners[].paths[].path} on the HTTP listener), the
 * backend ({@code endpointGroups[].endpoints[].configuration.target}) and the
 * per-target {@code upstreamAuth} block lifted off the same endpoint
 * {@code configuration}.
 */
public final class A2aProxyDefinitionReader {

    private A2aProxyDefinitionReader() {}

    /**
     * The deployed-definition connection envelope an A2A proxy is exposed on.
     *
     * @param contextPath  the HTTP listener context path the proxy serves under
     * @param targetUrl    the v4 endpoint {@code configuration.target} (the upstream URL)
     * @param upstreamAuth the per-target {@code upstreamAuth} block; {@code null} when
     *                     the target carries none
     */
    public record Connection(String contextPath, String targetUrl, @Nullable Map<String, Object> upstreamAuth) {}

    /**
     * Reads the proxy's context path and upstream target off its deployed
     * definition, projecting the first HTTP listener path and the first endpoint
     * of the first endpoint group.
     *
     * @param apiId        the api id, for the diagnostic when no connection is declared
     * @param definition   the deployed v4 definition to read
     * @param objectMapper the JSON mapper reading the endpoint {@code configuration}
     * @return the connection envelope; never {@code null}
     * @throws TechnicalDomainException when the definition declares no HTTP-listener
     *                                  path, no endpoint or no endpoint target, or when
     *                                  the endpoint configuration cannot be read
     */
    public static Connection connectionOf(String apiId, Api definition, ObjectMapper objectMapper) {
        // Only the first HTTP listener is used, and only its first path. Non-HTTP listeners are
        // skipped. A null or empty paths list ends in the same exception.
        Path path = firstHttpListener(definition)
            .map(HttpListener::getPaths)
            .filter(paths -> !paths.isEmpty())
            .map(List::getFirst)
            .orElseThrow(() ->
                new TechnicalDomainException("A2A proxy " + apiId + " declares no HTTP listener path.")
            );

        // Only the first endpoint group is inspected. If it has no endpoints, this throws even
        // when later groups do.
        Endpoint endpoint = firstEndpoint(definition)
            .orElseThrow(() -> new TechnicalDomainException("A2A proxy " + apiId + " declares no endpoint."));
        // A blank configuration yields a null target, so it fails the target check below rather
        // than the parse. A malformed one throws from here.
        EndpointConfig config = readEndpointConfig(endpoint, objectMapper);
        // A blank target counts as no target, for example "  ".
        if (config.target() == null || config.target().isBlank()) {
            throw new TechnicalDomainException("A2A proxy " + apiId + " declares no endpoint target.");
        }
        return new Connection(path.getPath(), config.target(), config.upstreamAuth());
    }

    /**
     * Reads the per-target {@code upstreamAuth} block off the first endpoint of the
     * definition's first endpoint group. A missing definition, a missing block or an
     * unparseable configuration reads as {@code null}.
     *
     * @param definition   the deployed v4 definition to read; {@code null} when none is deployed
     * @param objectMapper the JSON mapper reading the endpoint {@code configuration}
     * @return the {@code upstreamAuth} block, or {@code null} when none is declared
     */
    public static @Nullable Map<String, Object> upstreamAuthOf(
        @Nullable Api definition,
        ObjectMapper objectMapper
    ) {
        if (definition == null) {
            return null;
        }
        // Unlike connectionOf, an unreadable configuration is swallowed here and reads as no
        // block, so detail views still render.
        try {
            return firstEndpoint(definition)
                .map(endpoint -> readEndpointConfig(endpoint, objectMapper).upstreamAuth())
                .orElse(null);
        } catch (TechnicalDomainException unreadable) {
            return null;
        }
    }

    /**
     * A null listeners list reads as no HTTP listener instead of throwing.
     */
    public static Optional<HttpListener> firstHttpListener(Api definition) {
        return Optional
            .ofNullable(definition.getListeners())
            .stream()
            .flatMap(List::stream)
            .filter(HttpListener.class::isInstance)
            .map(HttpListener.class::cast)
            .findFirst();
    }

    /**
     * A null endpoint list maps to an empty Optional, the same as an empty one.
     */
    public static Optional<Endpoint> firstEndpoint(Api definition) {
        return Optional.ofNullable(definition.getEndpointGroups())
            .stream()
            .flatMap(List::stream)
            .findFirst()
            .map(AbstractEndpointGroup::getEndpoints)
            .filter(endpoints -> !endpoints.isEmpty())
            .map(List::getFirst);
    }

    /** The slice of an endpoint {@code configuration} blob this reads; unknown keys ignored. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record EndpointConfig(@Nullable String target, @Nullable Map<String, Object> upstreamAuth) {}

    private static EndpointConfig readEndpointConfig(Endpoint endpoint, ObjectMapper objectMapper) {
        String configuration = endpoint.getConfiguration();
        if (configuration == null || configuration.isBlank()) {
            return new EndpointConfig(null, null);
        }
        try {
            // Unknown keys are ignored through the record's annotation, so only target and
            // upstreamAuth need to parse.
            return objectMapper.readValue(configuration, EndpointConfig.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to read the A2A proxy endpoint config: " + e.getMessage(), e);
        }
    }
}
