package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.exception.ScimAuthCredentialInvalidException;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncLimitAboveMaximumException;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import io.gravitee.common.utils.TimeProvider;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * A configured SCIM directory connection.
 *
 * <p>Immutable value carrying the connection configuration: endpoint, authentication mode
 * ({@code authType}/{@code authPrincipal}/{@code authValuePrefix}), encrypted token or OAuth2 client secret,
 * sync scope, sync cadence, the resumable {@code syncedUpTo} watermark plus the full‑sync time and the
 * {@code lastModifiedFrozen} flag, the provider fingerprint ({@code discovery}) and the attribute mapping
 * ({@code attributeMapping}).
 *
 * <p>Mutations are copy‑and‑set via {@link #withMarks(Instant, Instant)},
 * {@link #withMarks(Instant, boolean, Instant)}, {@link #withDiscovery(ScimProviderDiscovery)} and
 * {@link #update(String, String, ScimAuthType, String, String, String, String, String, String, ScimSyncScope,
 * String, boolean, boolean, int, ScimPaginationMode, ScimAttributeMapping, Instant)}.
 */
@Builder(toBuilder = true)
public record ScimConnection(
        @NotBlank String id,
        @NotBlank @Size(max = MAX_NAME_LENGTH) String name,
        @NotBlank @Size(max = MAX_SLUG_LENGTH) @Pattern(regexp = SLUG_REGEX) String slug,
        /** SCIM directory base URL; a stored secret is pinned to it, see {@link #requireStoredSecretReusableFor}. */
        @NotBlank
        @Size(max = MAX_BASE_URL_LENGTH)
        @Pattern(regexp = BASE_URL_REGEX)
        String baseUrl,
        @NotNull ScimAuthType authType,
        /** Basic username, custom header name or OAuth2 client id. */
        @Size(max = MAX_AUTH_PRINCIPAL_LENGTH) @Nullable String authPrincipal,
        /** Optional custom-header value prefix such as {@code SSWS}. */
        @Size(max = MAX_AUTH_VALUE_PREFIX_LENGTH) @Nullable String authValuePrefix,
        /** OAuth2 token URL. The directory {@code baseUrl} remains the SCIM resource base. */
        @Size(max = MAX_TOKEN_ENDPOINT_LENGTH)
        @Pattern(regexp = TOKEN_ENDPOINT_REGEX)
        @Nullable String tokenEndpoint,
        @Size(max = MAX_TOKEN_SCOPE_LENGTH) @Nullable String tokenScope,
        /** The persisted encrypted credential. An OAuth2-sealed secret carries a marker prefix;
         * {@link #secretCiphertext()} recovers the bare ciphertext. */
        @NotBlank String encryptedToken,
        @NotBlank @Size(max = MAX_ATTRIBUTE_PATH_LENGTH) String identifierAttributePath,
        @NotNull ScimSyncScope scope,
        @Nullable String cron,
        boolean enabled,
        boolean deactivateAbsent,
        @Min(1) int syncLimit,
        @NotBlank String environmentId,
        @NotNull Instant createdAt,
        @NotNull Instant updatedAt,
        /** Modification watermark the next incremental sync resumes from. Null when unset. */
        @Nullable Instant syncedUpTo,
        /** Completion time of the last full sync; drives the full-sync interval. Null forces a full sync. */
        @Nullable Instant lastFullSyncAt,
        /** Suppresses {@code syncedUpTo} and every incremental sync while set. */
        boolean lastModifiedFrozen,
        @Nullable ScimProviderDiscovery discovery,
        @NotNull ScimPaginationMode paginationMode,
        @NotNull ScimAttributeMapping attributeMapping) {

    public static final int MAX_NAME_LENGTH = 255;
    public static final String SOURCE_PREFIX = "scim.";
    /**
     * With the 5-character source prefix, source() is at most 64 characters.
     */
    public static final int MAX_SLUG_LENGTH = 59;
    public static final String SLUG_REGEX = "^[a-z0-9]+(-[a-z0-9]+)*$";
    public static final int MAX_BASE_URL_LENGTH = 2048;
    public static final int MAX_ATTRIBUTE_PATH_LENGTH = 255;
    public static final int MAX_AUTH_PRINCIPAL_LENGTH = 255;
    public static final int MAX_AUTH_VALUE_PREFIX_LENGTH = 64;
    public static final int MAX_TOKEN_SCOPE_LENGTH = 255;
    /**
     * Forbids a query and fragment in the directory URL, so only scheme, authority and path reach
     * the comparison.
     */
    public static final String BASE_URL_REGEX = "^https?://[^?#]+$";
    public static final int MAX_TOKEN_ENDPOINT_LENGTH = 2048;
    /**
     * The authority part excludes '@', so no user info is accepted. A path or query may follow,
     * but a fragment may not.
     */
    public static final String TOKEN_ENDPOINT_REGEX = "^https?://[^/?#@]+([/?][^#]*)?$";
    public static final String DEFAULT_IDENTIFIER_ATTRIBUTE_PATH = "externalId";

    /** Marks an OAuth2 client secret in the stored credential, so read-back recovery needs no caller state. */
    private static final String OAUTH2_SECRET_MARKER = "oauth2:";

    public ScimConnection {
        // The mapping is resolved before validateCtor, so the @NotNull check sees the resolved
        // value rather than the caller's.
        attributeMapping = ScimAttributeMapping.orDefault(attributeMapping);
        // token endpoint and scope only apply to auth types that fetch a token
        if (authType != null && !authType.needsTokenEndpoint()) {
            // Cleared before validation, so the token endpoint pattern and length limits never
            // reject a value the auth type ignores. Stale OAuth2 fields are never stored either.
            tokenEndpoint = null;
            tokenScope = null;
        }
        AuthzValidators.validateCtor(
                ScimConnection.class,
                id,
                name,
                slug,
                baseUrl,
                authType,
                authPrincipal,
                authValuePrefix,
                tokenEndpoint,
                tokenScope,
                encryptedToken,
                identifierAttributePath,
                scope,
                cron,
                enabled,
                deactivateAbsent,
                syncLimit,
                environmentId,
                createdAt,
                updatedAt,
                syncedUpTo,
                lastFullSyncAt,
                lastModifiedFrozen,
                discovery,
                paginationMode,
                attributeMapping);
        // These checks dereference authType, so they must stay after validateCtor.
        if (authType.needsPrincipal() && (authPrincipal == null || authPrincipal.isBlank())) {
            throw ScimAuthCredentialInvalidException.principalRequired(authType);
        }
        if (authType.needsTokenEndpoint() && (tokenEndpoint == null || tokenEndpoint.isBlank())) {
            throw ScimAuthCredentialInvalidException.tokenEndpointRequired();
        }
    }

    /** Build a new connection stamped with the current time, with no sync marks and no discovery yet. */
    public static ScimConnection of(
            String id,
            String name,
            String slug,
            String baseUrl,
            ScimAuthType authType,
            @Nullable String authPrincipal,
            @Nullable String authValuePrefix,
            @Nullable String tokenEndpoint,
            @Nullable String tokenScope,
            String encryptedToken,
            String identifierAttributePath,
            ScimSyncScope scope,
            @Nullable String cron,
            boolean enabled,
            boolean deactivateAbsent,
            int syncLimit,
            ScimPaginationMode paginationMode,
            ScimAttributeMapping attributeMapping,
            String environmentId) {
        // createdAt and updatedAt share one instant.
        Instant now = TimeProvider.instantNow();
        return new ScimConnection(
                id,
                name,
                slug,
                baseUrl,
                authType,
                authPrincipal,
                authValuePrefix,
                tokenEndpoint,
                tokenScope,
                encryptedToken,
                identifierAttributePath,
                scope,
                cron,
                enabled,
                deactivateAbsent,
                syncLimit,
                environmentId,
                now,
                now,
                null,
                null,
                false,
                null,
                paginationMode,
                attributeMapping);
    }

    /**
     * Copy-and-set replacement of the configuration fields. Changing the base URL, identifier path, scope or
     * attribute mapping discards the sync marks, forcing a full re-pull; addressing a different directory
     * discards the discovery fingerprint.
     */
    public ScimConnection update(
            String name,
            String baseUrl,
            ScimAuthType authType,
            @Nullable String authPrincipal,
            @Nullable String authValuePrefix,
            @Nullable String tokenEndpoint,
            @Nullable String tokenScope,
            String encryptedToken,
            String identifierAttributePath,
            ScimSyncScope scope,
            @Nullable String cron,
            boolean enabled,
            boolean deactivateAbsent,
            int syncLimit,
            ScimPaginationMode paginationMode,
            ScimAttributeMapping attributeMapping,
            Instant now) {
        // Base URL and identifier path are compared as exact strings, while discovery is kept via
        // sameDirectory. So a change that only adds a trailing slash or uppercases the host clears
        // the sync marks but keeps the discovery fingerprint.
        boolean clearsMarks = !this.baseUrl.equals(baseUrl)
                || !this.identifierAttributePath.equals(identifierAttributePath)
                || this.scope != scope
                || !this.attributeMapping.equals(attributeMapping);
        return new ScimConnection(
                id,
                name,
                slug,
                baseUrl,
                authType,
                authPrincipal,
                authValuePrefix,
                tokenEndpoint,
                tokenScope,
                encryptedToken,
                identifierAttributePath,
                scope,
                cron,
                enabled,
                deactivateAbsent,
                syncLimit,
                environmentId,
                createdAt,
                now,
                clearsMarks ? null : syncedUpTo,
                clearsMarks ? null : lastFullSyncAt,
                !clearsMarks && lastModifiedFrozen,
                sameDirectory(this.baseUrl, baseUrl) ? discovery : null,
                paginationMode,
                attributeMapping);
    }

    /** Copy-and-set that records the resumable watermark and the finished full-sync time on the connection. */
    public ScimConnection withMarks(@Nullable Instant newSyncedUpTo, @Nullable Instant newLastFullSyncAt) {
        // Passing false here keeps whatever frozen state the connection already has. It does not
        // unfreeze.
        return withMarks(newSyncedUpTo, false, newLastFullSyncAt);
    }

    /** Copy-and-set that records watermarks for a run or switches to permanent full polling. */
    public ScimConnection withMarks(
            @Nullable Instant newSyncedUpTo, boolean frozen, @Nullable Instant newLastFullSyncAt) {
        // Freezing wins over any supplied watermark and clears syncedUpTo. A null newSyncedUpTo
        // keeps the current watermark instead of erasing it.
        Instant resolvedSyncedUpTo = frozen ? null : newSyncedUpTo != null ? newSyncedUpTo : syncedUpTo;
        return toBuilder()
                .syncedUpTo(resolvedSyncedUpTo)
                .lastFullSyncAt(newLastFullSyncAt != null ? newLastFullSyncAt : lastFullSyncAt)
                .lastModifiedFrozen(frozen || lastModifiedFrozen)
                .build();
    }

    /** The pagination capabilities from the discovered provider config, else Unknown. */
    public ScimPaginationCapabilities paginationCapabilities() {
        return discovery != null && discovery.config() != null
                ? discovery.config().pagination()
                : ScimPaginationCapabilities.UNKNOWN;
    }

    /** The method a sync runs: the setting, with Auto resolved against the stored caps. */
    public ScimPaginationMethod effectivePaginationMethod() {
        return switch (paginationMode) {
            case INDEX -> ScimPaginationMethod.INDEX;
            case CURSOR -> ScimPaginationMethod.CURSOR;
            // With no discovery, or a discovery without config, AUTO resolves against the UNKNOWN
            // capabilities.
            case AUTO -> paginationCapabilities().effectiveMethod();
        };
    }

    /**
     * Replaces unconditionally: null clears the fingerprint.
     */
    public ScimConnection withDiscovery(@Nullable ScimProviderDiscovery newDiscovery) {
        return toBuilder().discovery(newDiscovery).build();
    }

    // ── Defaults for absent caller input ─────

    /** Default identifier path when the caller leaves it absent: {@link #DEFAULT_IDENTIFIER_ATTRIBUTE_PATH}. */
    public static String identifierAttributePathOrDefault(@Nullable String path) {
        // A blank path falls back to the default just like null.
        return path != null && !path.isBlank() ? path : DEFAULT_IDENTIFIER_ATTRIBUTE_PATH;
    }

    /**
     * Default per-run entity limit when the caller leaves it absent or non-positive: {@code maxEntities}.
     * A present caller value stands as given; see {@link #requireSyncLimitWithin} for the cap check.
     */
    public static int syncLimitOrDefault(int syncLimit, int maxEntities) {
        // Zero or negative selects the cap, for example 0 with cap 500 gives 500. A positive value
        // is returned unchecked, even above the cap.
        return syncLimit <= 0 ? maxEntities : syncLimit;
    }

    /**
     * Reject a per-run entity limit above the administrator cap with
     * {@code ScimSyncLimitAboveMaximumException}.
     */
    public static void requireSyncLimitWithin(int syncLimit, int maxEntities) {
        if (syncLimit > maxEntities) {
            throw new ScimSyncLimitAboveMaximumException(syncLimit, maxEntities);
        }
    }

    /** The limit a sync run is capped at: the stored limit, clamped to the administrator cap. */
    public int effectiveSyncLimit(int maxEntities) {
        // The stored value is clamped so a lowered cap applies without re-saving. For example,
        // stored 1000 with cap 500 gives 500.
        return Math.min(syncLimit, maxEntities);
    }

    /** Default authentication type when the caller leaves it absent: Bearer. */
    public static ScimAuthType authTypeOrDefault(@Nullable ScimAuthType authType) {
        return authType == null ? ScimAuthType.BEARER : authType;
    }

    /** Blank is treated as absent and stored as null. */
    public static @Nullable String authFieldOrNull(@Nullable String value) {
        return value == null || value.isBlank() ? null : value;
    }

    /** Default synchronization scope when the caller leaves it absent: all entities. */
    public static ScimSyncScope scopeOrDefault(@Nullable ScimSyncScope scope) {
        return scope == null ? ScimSyncScope.BOTH : scope;
    }

    /** An absent toggle defaults to on. */
    public static boolean toggleOrDefaultOn(@Nullable Boolean value) {
        // Only an explicit false turns the toggle off.
        return value == null || value;
    }

    /** Blank cron is treated as absent and stored as null. */
    public static @Nullable String cronOrNull(@Nullable String cron) {
        return cron != null && !cron.isBlank() ? cron : null;
    }

    /** Strip surrounding whitespace and any trailing slashes. */
    public static String normalizeBaseUrl(String baseUrl) {
        String trimmed = baseUrl.strip();
        int end;
        // Strips every trailing slash, not just one: "x/scim//" becomes "x/scim". Input that is
        // only slashes or whitespace becomes "".
        for (end = trimmed.length(); end > 0 && trimmed.charAt(end - 1) == '/'; end--) {}
        return trimmed.substring(0, end);
    }

    /**
     * Two directory references denote the same directory when their canonical forms match: whitespace and
     * trailing slashes are stripped, scheme and host are compared lowercased, and a port equal to the scheme's
     * default ({@code :443} for https, {@code :80} for http) is dropped. Path and query are compared as given.
     * Input that cannot be parsed is compared by its normalized form.
     */
    public static boolean sameDirectory(String left, String right) {
        return canonicalBaseUrl(left).equals(canonicalBaseUrl(right));
    }

    private static String canonicalBaseUrl(String baseUrl) {
        String normalized = normalizeBaseUrl(baseUrl);
        try {
            // URI.create reports bad syntax as IllegalArgumentException, and the multi-argument
            // constructor throws URISyntaxException. Both are caught below.
            URI uri = URI.create(normalized);
            String host = uri.getHost();
            // A null host covers opaque input and authorities that do not parse as a server, for
            // example some underscore host names.
            if (host == null) {
                // authority-less (opaque) input: compare the normalized form itself
                return normalized;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int defaultPort = "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
            URI canonical = new URI(
                    scheme,
                    uri.getUserInfo(),
                    host.toLowerCase(Locale.ROOT),
                    uri.getPort() == defaultPort ? -1 : uri.getPort(),
                    uri.getPath(),
                    uri.getQuery(),
                    uri.getFragment());
            return canonical.toString();
        } catch (IllegalArgumentException | URISyntaxException e) {
            // unparseable input falls back to the strict normalized equality
            return normalized;
        }
    }

    /**
     * The stored secret may be reused only when the authentication type is unchanged, the directory is the
     * same, and — for auth types that use one — the token endpoint is the same.
     */
    public void requireStoredSecretReusableFor(
            ScimAuthType authType, String baseUrl, @Nullable String tokenEndpoint) {
        // Any change of auth type requires a fresh credential, even for the same directory.
        if (authType != this.authType) {
            throw ScimAuthCredentialInvalidException.credentialNeededForNewAuthType();
        }
        requirePinned(
                this.baseUrl,
                baseUrl,
                "the stored token can only be used with its saved directory; supply a token to use a different URL");
        // Non-token auth types skip the endpoint pin, since the constructor stores a null
        // tokenEndpoint for them.
        if (!authType.needsTokenEndpoint()) {
            return;
        }
        // an oauth2 secret is bound to the token endpoint it was saved with
        requirePinned(
                this.tokenEndpoint,
                authFieldOrNull(tokenEndpoint),
                "the stored client secret can only be used with its saved token endpoint; supply a client secret to use a different one");
    }

    /** Two same-directory spellings denote one resource; null admits only null. */
    private static void requirePinned(
            @Nullable String saved, @Nullable String supplied, String refusal) {
        // An OAuth2 connection saved without an endpoint matches only a request that also supplies
        // none or a blank one.
        if (saved == null && supplied == null) {
            return;
        }
        // Token endpoints reuse the directory comparison, so host case and default-port
        // differences still count as the same endpoint.
        if (saved == null || supplied == null || !sameDirectory(saved, supplied)) {
            throw new AuthzInvalidArgumentException(refusal);
        }
    }

    /** The authorization source this connection writes its users under. */
    public String source() {
        // For example, slug "hr-dir" yields source "scim.hr-dir".
        return SOURCE_PREFIX + slug;
    }

    /** Seal an OAuth2 client secret so the stored credential self-identifies at read-back. */
    public static String sealSecret(ScimAuthType authType, String ciphertext) {
        // Only token-endpoint auth types are marked. For example, ciphertext "abc" is stored as
        // "oauth2:abc" for OAuth2 but as "abc" for Bearer.
        return authType.needsTokenEndpoint() ? OAUTH2_SECRET_MARKER + ciphertext : ciphertext;
    }

    /** The bare encrypted credential, whatever its sealing. */
    public String secretCiphertext() {
        // Unmarked values are returned as they are, whatever the auth type.
        if (!encryptedToken.startsWith(OAUTH2_SECRET_MARKER)) {
            return encryptedToken;
        }
        // A marked secret stored under a non-token auth type is refused rather than handed out as
        // another credential kind.
        if (!authType.needsTokenEndpoint()) {
            throw ScimAuthCredentialInvalidException.oauth2SecretUnderAnotherAuthType(authType);
        }
        // Drops the 7-character marker.
        return encryptedToken.substring(OAUTH2_SECRET_MARKER.length());
    }

    /** Run-time credential after decrypting {@link #secretCiphertext()}. */
    public ScimCredential credential(String decryptedSecret) {
        // The token endpoint and scope are already null for auth types that do not fetch a token.
        return new ScimCredential(authType, authPrincipal, authValuePrefix, decryptedSecret, tokenEndpoint, tokenScope);
    }

    public boolean isScheduled() {
        // A blank cron counts as unscheduled.
        return cron != null && !cron.isBlank();
    }

    /**
     * Decide how to fetch: incremental only when a watermark exists, it is not frozen, the scope is not
     * {@code GROUPS}, no full sync is forced, and the last full sync is still within {@code fullInterval};
     * otherwise full.
     */
    public ScimSyncMode syncMode(boolean forceFull, Duration fullInterval, Instant now) {
        // GROUPS scope and a frozen watermark always pull everything, whatever the interval or the
        // forceFull flag.
        if (lastModifiedFrozen || syncedUpTo == null || scope == ScimSyncScope.GROUPS || forceFull) {
            return ScimSyncMode.FULL;
        }
        // The boundary is inclusive. With a 24h interval, a full sync 24h ago exactly or 23h ago
        // gives INCREMENTAL, 25h ago gives FULL, and a null lastFullSyncAt always gives FULL.
        return lastFullSyncAt != null && !lastFullSyncAt.isBefore(now.minus(fullInterval))
                ? ScimSyncMode.INCREMENTAL
                : ScimSyncMode.FULL;
    }

}
