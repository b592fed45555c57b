package com.mineza.gamma.authorization.infra.service_provider;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/// The wire vocabulary shared by the SCIM HTTP clients: failure messages, body size bounds, header checks and
/// the address guards.
///
/// A body is read through [#cappedBody] rather than `BodyHandlers.ofString`, so no more of it than the bound is
/// ever held; past the bound the body is cut and marked truncated instead of failing the exchange.
final class ScimHttp {

    /// The most of a probe or token response body that is read.
    static final int PROBE_MAX_BODY_BYTES = 1048576;

    /// The most of a page body that is read.
    static final int PAGE_MAX_BODY_BYTES = 33554432;

    /// Whether `value` is sendable as an HTTP header value: printable ASCII and tab only, so no line break
    /// and no non-ASCII byte.
    static boolean isHeaderValueSafe(String value) {
        // The empty string passes. "abc\r\n" and "é" fail.
        return HEADER_SAFE.matcher(value).matches();
    }

    /// Whether `name` is a valid HTTP header name.
    static boolean isHeaderNameSafe(String name) {
        // At least one token character; a space, colon or empty name fails.
        return HEADER_NAME_SAFE.matcher(name).matches();
    }

    /// `Accept` for a SCIM resource, with plain JSON as the fallback.
    static final String ACCEPT = "application/scim+json, application/json;q=0.9";

    static final String BAD_CREDENTIAL =
        "the credential carries a character an HTTP header cannot hold \u2014 check for a line break or a non-ASCII character";

    static final String BAD_BASIC_USERNAME =
        "the username carries a colon, which HTTP Basic uses to separate it from the password";

    static final String NOT_A_TOKEN_RESPONSE =
        "the token endpoint answered no access_token \u2014 is this an OAuth2 token endpoint?";

    static final String NO_TOTAL_RESULTS = "the response carries no SCIM totalResults \u2014 is this a SCIM 2.0 base URL?";

    private static final String LIST_RESPONSE_URN = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

    /// Whether `list` looks like a SCIM list response: a numeric `totalResults`, a `Resources` array, or
    /// the list-response URN among its `schemas`.
    static boolean isListResponse(JsonNode list) {
        // `&&` binds tighter than `||`, so the URN test applies only to a `schemas` array. Any one
        // of the three forms suffices.
        return list.get("totalResults") instanceof JsonNode t && t.isNumber()
            || list.get("Resources") instanceof JsonNode r && r.isArray()
            || list.get("schemas") instanceof JsonNode s && s.isArray()
            && java.util.stream.StreamSupport.stream(s.spliterator(), false)
            .anyMatch(value -> LIST_RESPONSE_URN.equals(value.asText()));
    }

    /// A body handler that keeps at most `maxBodyBytes` of the body in `into`, and marks it truncated when
    /// more arrived.
    static HttpResponse.BodyHandler<Void> cappedBody(CappedSink into, int maxBodyBytes) {
        // An empty Optional marks the end of the body and adds nothing.
        return info -> HttpResponse.BodySubscribers.ofByteArrayConsumer(buffer -> buffer.ifPresent(bytes -> {
            // Never negative, since writes stop at the bound. Example: bound 10, 8 held, 5
            // arriving: 2 written, marked truncated.
            int room = maxBodyBytes - into.bytes.size();
            if (room < bytes.length) {
                into.truncated = true;
            }
            // Once full, later chunks are still consumed and dropped, so the body is read to its
            // end.
            if (room > 0) {
                into.bytes.write(bytes, 0, Math.min(room, bytes.length));
            }
        }));
    }

    private ScimHttp() {
    }

    static final String NOT_JSON = "the response is not JSON \u2014 is this a SCIM 2.0 base URL?";

    static final String NOT_A_LIST_RESPONSE = "the response is not a SCIM list response \u2014 is this a SCIM 2.0 base URL?";

    static String notAValidUrl(String baseUrl) {
        return "'" + baseUrl + "' is not a valid http or https URL";
    }

    static String badHeaderName(String header) {
        return "'" + header + "' is not a valid HTTP header name";
    }

    static String restrictedHeaderName(String header) {
        return "'" + header + "' is a header the HTTP client sets itself, so it cannot carry a credential";
    }

    private static final Pattern HEADER_SAFE = Pattern.compile("[\\x20-\\x7E\\t]*");

    private static final Pattern HEADER_NAME_SAFE = Pattern.compile("[!#$%&'*+\\-.^_`|~0-9A-Za-z]+");

    /// The bytes of a body read so far, and whether more of it arrived than the bound held.
    static final class CappedSink {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        private boolean truncated;

        String text() {
            // A cut inside a multi-byte character decodes to a replacement character.
            return bytes.toString(StandardCharsets.UTF_8);
        }

        boolean truncated() {
            return truncated;
        }
    }

    /// What is wrong with reaching `host`, or `null` if nothing is.
    ///
    /// A host is refused when any of its addresses is local or private and that kind is not allowed. A host
    /// that does not resolve is not refused here.
    static @Nullable String addressRefusal(String host, boolean allowLocalAddress, boolean allowPrivateAddress) {
        // With both kinds allowed, no lookup is made at all.
        if (allowLocalAddress && allowPrivateAddress) {
            return null;
        }

        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            // The send then fails by itself.
            return null;
        }
        // One local address among several public ones is enough to refuse.
        if (!allowLocalAddress && Arrays.stream(addresses).anyMatch(ScimHttp::isLocal)) {
            return "'" + host + "' is a local address, which is not a SCIM directory";
        }
        if (!allowPrivateAddress && Arrays.stream(addresses).anyMatch(ScimHttp::isPrivate)) {
            return "'" + host + "' is a private address, which this installation is not configured to reach";
        }
        return null;
    }

    /// Loopback, link-local or the wildcard address.
    private static boolean isLocal(InetAddress address) {
        return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress();
    }

    /// A site-local IPv4 address, or an IPv6 unique local address (`fc00::/7`).
    private static boolean isPrivate(InetAddress address) {
        byte[] bytes = address.getAddress();
        // Masking with 0xFE matches both 0xFC and 0xFD first bytes. Example: fd12:: gives 0xFD &
        // 0xFE = 0xFC.
        return address.isSiteLocalAddress() || bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC;
    }

    /// What is wrong with sending the grant to `host` in the clear, or `null` if nothing is.
    ///
    /// A host that does not resolve is refused.
    static @Nullable String plainHttpRefusal(String tokenEndpoint, String host,
                                             boolean allowLocalAddress, boolean allowPrivateAddress) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            // No addresses makes the check below refuse.
            addresses = new InetAddress[0];
        }
        return plainHttpRefusal(tokenEndpoint, addresses, allowLocalAddress, allowPrivateAddress);
    }

    static @Nullable String plainHttpRefusal(String tokenEndpoint, InetAddress[] addresses,
                                             boolean allowLocalAddress, boolean allowPrivateAddress) {
        // Plain HTTP is allowed only when every address is a local or private one this installation may reach.
        boolean sandboxed = addresses.length > 0 && Arrays.stream(addresses).allMatch(address ->
            (allowLocalAddress && isLocal(address)) || (allowPrivateAddress && isPrivate(address)));
        return sandboxed ? null : "'" + tokenEndpoint
            + "' is not https, and the client secret is sent to it; only a sandbox this installation is configured to reach may use plain HTTP";
    }
}
