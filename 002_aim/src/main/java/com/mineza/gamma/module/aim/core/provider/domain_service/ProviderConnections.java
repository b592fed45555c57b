package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Validation of {@link ProviderConnection} configuration: the per-adapter version fields are well
 * formed, the Vertex region and project are well formed, declared headers have valid names and
 * printable values and are not reserved for the transport, and the target URL is an absolute,
 * credential-free HTTP(S) URL with a host.
 */
public final class ProviderConnections {

    private static final Logger log = NodeLoggerFactory.getLogger(ProviderConnections.class);

    private static final Set<String> SCHEMES = Set.of("http", "https");

    /** The HTTP token grammar a header name must follow. */
    private static final Pattern HEADER_NAME = Pattern.compile("[!#$%&'*+^_`|~0-9A-Za-z-]+");

    /** A printable API version ({@code 2024-02-15-preview}, {@code 2023-06-01}); blocks control characters. */
    private static final Pattern API_VERSION = Pattern.compile("[0-9A-Za-z._-]+");

    /** A DNS-label style Google region ({@code global}, {@code us-central1}). */
    private static final Pattern REGION = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    /** The DNS label limit a region must fit. */
    private static final int MAX_REGION_LENGTH = 63;

    /** A Google Cloud project ID, optionally domain-scoped ({@code 6–30} characters). */
    private static final Pattern PROJECT_ID = Pattern.compile("([a-z0-9-]+(\\.[a-z0-9-]+)+:)?[a-z][a-z0-9-]{4,28}[a-z0-9]");

    /** Header names the transport owns, which a connection may not set. */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private ProviderConnections() {}

    /**
     * Validates the connection fields and returns the connection unchanged.
     *
     * @throws ValidationDomainException when a field is out of range or malformed
     */
    public static ProviderConnection requireValid(ProviderConnection connection) {
        // Per-adapter settings are checked first, so their error is reported even when the target
        // URL is also bad.
        requireValidSettings(connection);
        URI uri;
        try {
            // URI.create signals bad syntax with IllegalArgumentException, which is turned into
            // the domain error here.
            uri = URI.create(connection.targetUri());
        } catch (IllegalArgumentException wrongSyntax) {
            throw invalidTarget(connection);
        }
        if (uri.getScheme() == null || !SCHEMES.contains(uri.getScheme().toLowerCase(Locale.ROOT)) || uri.getHost() == null || uri.getHost().isBlank()) {
            throw invalidTarget(connection);
        }
        if (uri.getUserInfo() != null) {
            throw new ValidationDomainException("Target must not carry credentials in the URL; the credential is referenced separately", "provider.target.invalid");
        }
        // The adapter-specific check only sees a URI that already has an http(s) scheme, a host
        // and no user info.
        connection.validate(uri);
        // Headers are checked only after the target passes.
        connection.headers().forEach(ProviderConnections::requireValidHeader);
        return connection;
    }

    /**
     * Checks the per-adapter settings that the target URL does not carry.
     *
     * @throws ValidationDomainException when the version, region or project is unusable
     */
    private static void requireValidSettings(ProviderConnection connection) {
        switch (connection) {
            case ProviderConnection.AzureFoundry azure -> requireValidApiVersion(azure.apiVersion());
            case ProviderConnection.Anthropic anthropic -> requireValidApiVersion(anthropic.anthropicVersion());
            case ProviderConnection.VertexAi vertexAi -> requireValidPlacement(vertexAi);
            case ProviderConnection.OpenAiCompatible ignored -> { }
            case ProviderConnection.Gemini ignored -> { }
        }
    }

    private static void requireValidApiVersion(String apiVersion) {
        if (!API_VERSION.matcher(apiVersion).matches()) {
            throw new ValidationDomainException("API version [" + apiVersion + "] must be alphanumerics, dots, dashes or underscores",
                "provider.apiVersion.invalid");
        }
    }

    /** Checks the Vertex region and, when set, the project ID. */
    private static void requireValidPlacement(ProviderConnection.VertexAi connection) {
        // The pattern has no length bound, so the 63-character limit is checked separately.
        if (connection.region().length() > MAX_REGION_LENGTH || !REGION.matcher(connection.region()).matches()) {
            throw new ValidationDomainException("Region [" + connection.region() + "] must be a Google region such as global or us-central1",
                "provider.region.invalid");
        }
        // A null project ID means unset and passes. With the 6–30 bound, "my-project-123" or
        // "example.com:my-project" match, while "My-Project" or a name ending in a dash do not.
        if (connection.projectId() != null && !PROJECT_ID.matcher(connection.projectId()).matches()) {
            throw new ValidationDomainException("Project ID [" + connection.projectId() + "] must be a Google Cloud project ID such as my-project-123",
                "provider.project.invalid");
        }
    }

    /** A declared name must be a token and not restricted; a value must be present and printable ASCII or tab. */
    private static void requireValidHeader(String name, String value) {
        // Restricted names are matched after lowercasing, so "Host" and "HOST" are both refused.
        if (!HEADER_NAME.matcher(name).matches() || RESTRICTED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
            throw new ValidationDomainException("Header name [" + name + "] is not a header this connection may set",
                "provider.header.invalid");
        }
        // A null value fails. Only tab and 0x20–0x7e pass, so CR, LF, DEL and any non-ASCII
        // character are rejected and a value cannot break onto another header line.
        boolean printable = value != null && value.chars().noneMatch(c -> c != '\t' && (c < 0x20 || c > 0x7e));
        if (!printable) {
            throw new ValidationDomainException("Header [" + name + "] has an invalid value", "provider.header.invalid");
        }
    }

    /**
     * Carries the stored headers over to the submitted connection when the service type and the
     * target origin are unchanged; otherwise the submitted connection is returned as is.
     *
     * @param replaceHeaders when true the submitted headers replace the stored ones
     */
    public static ProviderConnection withStoredHeaders(ProviderConnection submitted, ProviderConnection stored, boolean replaceHeaders) {
        // Stored headers carry over only when replaceHeaders is false, the service type is the
        // same, and both origins parse and are equal. An empty origin never counts as the same, so
        // two unparseable targets keep the submitted headers.
        boolean sameService = submitted.serviceType().equals(stored.serviceType());
        var origin = originOf(submitted.targetUri());
        boolean sameOrigin = !origin.isEmpty() && origin.equals(originOf(stored.targetUri()));
        return replaceHeaders || !sameService || !sameOrigin ? submitted : submitted.withHeaders(stored.headers());
    }

    /**
     * The host of a reference, lowercased with a trailing dot removed, so trivially different
     * spellings of one host compare equal. Anything that does not parse gives an empty string.
     */
    static String hostOf(@Nullable String targetUri) {
        if (targetUri == null) {
            return "";
        }
        try {
            var host = new URI(targetUri.trim()).getHost();
            if (host == null) {
                return "";
            }
            host = host.toLowerCase(Locale.ROOT);
            // For example, "API.Example.com." becomes "api.example.com".
            return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        } catch (URISyntaxException malformed) {
            return "";
        }
    }

    /** True when the host is the vendor host or a subdomain of it. */
    static boolean isSameOrSubdomain(String host, String vendorHost) {
        // The dot prefix keeps "notvendor.com" from counting as a subdomain of "vendor.com". An
        // empty host on either side is never a match.
        return !host.isEmpty() && !vendorHost.isEmpty() && (host.equals(vendorHost) || host.endsWith("." + vendorHost));
    }

    /**
     * The origin of a reference for boundary comparison: the scheme-default port is folded in, so
     * {@code https://vendor:443} is the same boundary as {@code https://vendor}, while another scheme
     * or port is another boundary. Empty for anything that does not parse.
     */
    static String originOf(@Nullable String targetUri) {
        if (targetUri == null) {
            return "";
        }
        try {
            // Trimming lets surrounding whitespace parse instead of giving an empty origin.
            var uri = new URI(targetUri.trim());
            var scheme = uri.getScheme();
            var host = uri.getHost();
            if (scheme == null || host == null) {
                return "";
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            int port = uri.getPort() != -1
                ? uri.getPort()
                : "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
            return scheme + "://" + host.toLowerCase(Locale.ROOT) + ":" + port;
        } catch (URISyntaxException malformed) {
            log.debug("Target [{}] did not parse as a URI; treating its origin as unknown", targetUri, malformed);
            return "";
        }
    }

    private static ValidationDomainException invalidTarget(ProviderConnection connection) {
        return new ValidationDomainException(
            "Target [" + connection.targetUri() + "] must be an absolute http or https URL with a host",
            "provider.target.invalid"
        );
    }
}
