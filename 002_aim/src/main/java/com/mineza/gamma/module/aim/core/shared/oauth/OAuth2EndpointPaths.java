package com.mineza.gamma.module.aim.core.shared.oauth;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.Generated;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Turns an OAUTH2 identity provider's declared endpoints into the paths its oauth2 resource appends to the
 * authorization server URL, and refuses the ones it cannot turn into a path at all.
 *
 * <ul>
 *   <li>an endpoint must sit on the authorization server's host and beneath its path;</li>
 *   <li>the issuer URL is the authorization server and must be an absolute URL.</li>
 * </ul>
 */
public final class OAuth2EndpointPaths {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(OAuth2EndpointPaths.class);

    private OAuth2EndpointPaths() {}

    /**
     * The URL endpoints are appended to: the issuer as given, without trailing slashes, so a path the provider
     * serves under, {@code https://host/realms/foo}, is kept rather than collapsed to the host.
     */
    public static String authorizationServerUrl(String issuerUrl) {
        return trimTrailingSlash(issuerUrl);
    }

    /**
     * The authorization server, parsed once so every endpoint is tested against the same origin and base path.
     *
     * @throws ValidationDomainException when the issuer is not an absolute URL.
     */
    public static URI parseAuthorizationServer(String authorizationServerUrl) {
        URI server;
        try {
            server = new URI(authorizationServerUrl.trim());
        } catch (URISyntaxException e) {
            log.warn("Refusing an oauth2 resource: the issuer url is not a valid URL", e);
            throw new ValidationDomainException("OAUTH2 identity provider 'issuerUrl' is not a valid URL: " + authorizationServerUrl);
        }
        if (server.getScheme() == null || server.getHost() == null) {
            log.warn("Refusing an oauth2 resource: the issuer url has no scheme or host");
            throw new ValidationDomainException(
                "OAUTH2 identity provider 'issuerUrl' (" +
                authorizationServerUrl +
                ") must be an absolute URL including the scheme, for example https://idp.example.com."
            );
        }
        return server;
    }

    /**
     * One declared endpoint, on the path the resource appends it at.
     *
     * @return a path beneath the authorization server's base path, for example {@code /token} or
     *     {@code /realms/foo/token}.
     * @throws ValidationDomainException when the endpoint is not a path and does not point at the authorization
     *     server, or lies outside its base path.
     */
    public static String toEndpointPath(String endpoint, URI server, String authorizationServerUrl, String field) {
        String trimmed = endpoint.trim();
        if (trimmed.startsWith("/")) {
            return trimmed;
        }
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (URISyntaxException e) {
            log.warn("Refusing an oauth2 resource: '{}' is not a valid URL or path", field, e);
            throw new ValidationDomainException("OAUTH2 identity provider '" + field + "' is not a valid URL or path: " + trimmed);
        }
        if (!uri.isAbsolute()) {
            // A bare segment the resource will treat as a path all the same.
            return "/" + trimmed;
        }
        if (!sameOrigin(uri, server)) {
            log.warn("Refusing an oauth2 resource: '{}' is on a different host from the authorization server", field);
            throw new ValidationDomainException(
                "OAUTH2 identity provider '" +
                field +
                "' (" +
                trimmed +
                ") is on a different host from the authorization server (" +
                authorizationServerUrl +
                "). The oauth2 resource resolves this endpoint against the authorization server URL, so it cannot call " +
                "another host. Point both at the same server, or declare the resource yourself from the Resources page."
            );
        }
        String path = relativeToAuthorizationServer(uri, server, authorizationServerUrl, field, trimmed);
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    private static String relativeToAuthorizationServer(URI endpoint, URI server, String serverUrl, String field, String given) {
        String basePath = trimTrailingSlash(server.getRawPath() == null ? "" : server.getRawPath());
        String path = endpoint.getRawPath() == null || endpoint.getRawPath().isBlank() ? "/" : endpoint.getRawPath();
        if (basePath.isEmpty()) {
            return path;
        }
        if (path.equals(basePath)) {
            return "/";
        }
        if (path.startsWith(basePath + "/")) {
            return path.substring(basePath.length());
        }
        log.warn("Refusing an oauth2 resource: '{}' is outside the authorization server's path", field);
        throw new ValidationDomainException(
            "OAUTH2 identity provider '" +
            field +
            "' (" +
            given +
            ") is not under the authorization server (" +
            serverUrl +
            "). The oauth2 resource appends this endpoint to the authorization server URL, so it can only reach a " +
            "path beneath it. Give the endpoint as a path relative to the authorization server, or declare the resource " +
            "yourself from the Resources page."
        );
    }

    private static boolean sameOrigin(URI endpoint, URI server) {
        return (
            equalsIgnoreCaseNullable(endpoint.getScheme(), server.getScheme()) &&
            equalsIgnoreCaseNullable(endpoint.getHost(), server.getHost()) &&
            port(endpoint) == port(server)
        );
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static boolean equalsIgnoreCaseNullable(@Nullable String left, @Nullable String right) {
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    private static String trimTrailingSlash(String url) {
        String trimmed = url.trim();
        int end = trimmed.length();
        while (end > 0 && trimmed.charAt(end - 1) == '/') {
            end--;
        }
        return trimmed.substring(0, end);
    }
}
