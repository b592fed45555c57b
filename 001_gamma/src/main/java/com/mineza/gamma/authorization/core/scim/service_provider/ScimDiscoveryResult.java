/*
 * Outcome of reading ServiceProviderConfig. The factories fix how fields pair with outcomes: only
 * DISCOVERED carries config and capabilities, and every other outcome carries only a detail text.
 * FALLBACK is kept apart from failure; ScimDiscoveryRefreshDomainService.failureOf returns null
 * for it.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import com.mineza.gamma.authorization.core.scim.model.ScimDiscoveryOutcome;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderConfig;

import org.jspecify.annotations.Nullable;

/** What reading a directory's ServiceProviderConfig gave. */
public record ScimDiscoveryResult(
    ScimDiscoveryOutcome outcome,
    @Nullable String detail,
    @Nullable ScimProviderConfig config,
    @Nullable ScimProviderCapabilities capabilities
) {
    public static ScimDiscoveryResult found(ScimProviderConfig config, ScimProviderCapabilities capabilities) {
        return new ScimDiscoveryResult(ScimDiscoveryOutcome.DISCOVERED, null, config, capabilities);
    }

    public static ScimDiscoveryResult failed(String detail) {
        return new ScimDiscoveryResult(ScimDiscoveryOutcome.FAILED, detail, null, null);
    }

    public static ScimDiscoveryResult authenticationRequired() {
        // The fixed detail text is what failureOf hands back for this outcome.
        return new ScimDiscoveryResult(
            ScimDiscoveryOutcome.AUTHENTICATION_REQUIRED,
            "the directory asks for a credential before it describes itself",
            null,
            null
        );
    }

    public static ScimDiscoveryResult unavailable() {
        // The detail is informational; discovered is false and fallback is true for this result.
        return new ScimDiscoveryResult(
            ScimDiscoveryOutcome.FALLBACK,
            "the directory publishes no ServiceProviderConfig, so the sync uses index paging",
            null,
            null
        );
    }

    /**
     * FAILED and AUTHENTICATION_REQUIRED make both discovered and fallback false, so neither flag
     * alone signals an error.
     */
    public boolean discovered() {
        return outcome == ScimDiscoveryOutcome.DISCOVERED;
    }

    public boolean fallback() {
        return outcome == ScimDiscoveryOutcome.FALLBACK;
    }
}
