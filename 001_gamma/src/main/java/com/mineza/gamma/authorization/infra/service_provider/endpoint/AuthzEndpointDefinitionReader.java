package com.mineza.gamma.authorization.infra.service_provider.endpoint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzenWellKnownPath;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Reads the authorization endpoint declared in a v4 {@code Api} definition.
 *
 * <p>An authorization endpoint is declared by an HTTP listener entrypoint of type
 * {@link #AUTHZEN_ENTRYPOINT_TYPE} whose configuration carries a {@code targetPdpId} key naming the
 * PDP it evaluates; the listener's first path is the route the endpoint serves. Listeners that are
 * not HTTP listeners are skipped.
 */
@RequiredArgsConstructor
class AuthzEndpointDefinitionReader {

    private static final String AUTHZEN_ENTRYPOINT_TYPE = "authzen";

    private final ObjectMapper objectMapper;

    /** Reads the first authorization endpoint in {@code definition}, if any. */
    Optional<AuthzEndpoint> read(String apiId, String apiName, Api definition) {
        // authzenListener only returns listeners that have a first path, so the route here is
        // never null.
        return authzenListener(definition).map(found -> new AuthzEndpoint(
            apiId,
            apiName,
            firstPath(found.listener()),
            found.targetPdpId(),
            firstTag(definition),
            wellKnownPath(found.listener())
        ));
    }

    /** The first authzen-entrypoint HTTP listener of {@code definition} with a non-null {@code targetPdpId} and a route path, if any. */
    Optional<AuthzenListener> authzenListener(Api definition) {
        List<Listener> listeners = definition.getListeners();
        // A definition with no listener list declares no endpoint.
        if (listeners == null) {
            return Optional.empty();
        }
        for (Listener listener : listeners) {
            if (listener instanceof HttpListener http && http.getEntrypoints() != null) {
                for (Entrypoint entrypoint : http.getEntrypoints()) {
                    // The type match is case-sensitive.
                    if (AUTHZEN_ENTRYPOINT_TYPE.equals(entrypoint.getType())) {
                        String targetPdpId = parseTargetPdpId(entrypoint.getConfiguration());
                        // An entrypoint without a readable targetPdpId, or a listener with no
                        // path, is passed over and scanning continues, so a later valid listener
                        // can still be returned.
                        if (targetPdpId != null && firstPath(http) != null) {
                            return Optional.of(new AuthzenListener(http, targetPdpId));
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The well-known sub-path the endpoint serves metadata at, or {@code null} when none is
     * declared. The first listener path is the root path; the well-known path is the first of the
     * remaining paths that is a well-known metadata location.
     */
    static String wellKnownPath(HttpListener http) {
        if (http.getPaths() == null) {
            return null;
        }
        // Index 0 is the root route, which is why the first path is skipped; a listener with a
        // single path never has a well-known path.
        return http
            .getPaths()
            .stream()
            .skip(1)
            .map(Path::getPath)
            .filter(AuthzenWellKnownPath::isWellKnown)
            .findFirst()
            .orElse(null);
    }

    static String firstPath(HttpListener http) {
        return http.getPaths() == null || http.getPaths().isEmpty() ? null : http.getPaths().get(0).getPath();
    }

    private static String firstTag(Api definition) {
        Set<String> tags = definition.getTags();
        // Which tag counts as first follows the set's iteration order.
        return tags == null || tags.isEmpty() ? null : tags.iterator().next();
    }

    /** Extracts {@code targetPdpId} from the authzen entrypoint configuration JSON, or null. */
    private String parseTargetPdpId(String configuration) {
        if (configuration == null) {
            return null;
        }
        try {
            // A missing key or a JSON null value yields null, so this entrypoint is skipped.
            return objectMapper.readTree(configuration).path("targetPdpId").asText(null);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /** The authzen endpoint an Api declares: its HTTP listener plus the PDP it targets. */
    record AuthzenListener(HttpListener listener, String targetPdpId) {}
}
