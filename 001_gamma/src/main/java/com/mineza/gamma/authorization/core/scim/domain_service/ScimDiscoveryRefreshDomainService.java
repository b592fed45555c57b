/*
 * Keeps the ServiceProviderConfig read stored on a SCIM connection current. refreshIfDue decides
 * from the stored copy's attemptedAt whether a new read is due, calls the discovery client and
 * hands the result to record. record builds the new copy from the old one and stores it with the
 * updatedAt the connection had when loaded, so a concurrent edit makes the store fail. failureOf
 * is a standalone helper that turns a read result into a reason text.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimDiscoveryOutcome;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderDiscovery;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;

import io.gravitee.apim.core.DomainService;

import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/** Keeps a connection's copy of what its directory supports, read again once it is older than the interval. */
@DomainService
public class ScimDiscoveryRefreshDomainService {

    private final ScimDiscoveryClient discoveryClient;
    private final ScimConnectionRepository connectionRepository;
    /**
     * Minimum age of the last attempt before the directory is read again, measured from the stored
     * attemptedAt.
     */
    private final Duration interval;

    public ScimDiscoveryRefreshDomainService(
        ScimDiscoveryClient discoveryClient,
        ScimConnectionRepository connectionRepository,
        Duration interval
    ) {
        this.discoveryClient = discoveryClient;
        this.connectionRepository = connectionRepository;
        this.interval = interval;
    }

    public record Recorded(boolean written, ScimProviderDiscovery discovery) {}

    /** Stores the read on the connection unless the connection was edited since it was loaded. */
    public Recorded record(ScimConnection connection, ScimDiscoveryResult result, Instant now) {
        // The previous copy is handed in together with the new outcome, config and detail, so
        // ScimProviderDiscovery.from decides how old and new combine.
        ScimProviderDiscovery discovery = ScimProviderDiscovery.from(
            connection.discovery(),
            result.outcome(),
            result.config(),
            result.detail(),
            now
        );
        boolean written = connectionRepository.recordDiscovery(
            connection.environmentId(),
            connection.id(),
            connection.updatedAt(),
            discovery
        );
        return new Recorded(written, discovery);
    }

    /** Reads the directory again when the stored copy is missing or older than the interval; the connection as it now stands. */
    public ScimConnection refreshIfDue(ScimConnection connection, ScimCredential credential, Instant now) {
        ScimProviderDiscovery stored = connection.discovery();
        // Due when nothing is stored or attemptedAt plus interval is not after now. With a
        // one-hour interval and an attempt at 10:00, a call at 10:59 returns early; at exactly
        // 11:00 the sum equals now, isAfter is false, and the directory is read.
        if (stored != null && stored.attemptedAt().plus(interval).isAfter(now)) {
            return connection;
        }
        Recorded recorded = record(connection, discoveryClient.discover(connection.baseUrl(), credential), now);
        // When the conditional store lost to an edit, the connection is returned as loaded, still
        // carrying the older discovery.
        return recorded.written() ? connection.withDiscovery(recorded.discovery()) : connection;
    }

    /** The reason a read gave nothing usable, or null when it succeeded or the directory simply publishes no config. */
    public static @Nullable String failureOf(ScimDiscoveryResult result) {
        // FALLBACK also carries a detail text but is not a failure here, so it yields null like
        // DISCOVERED.
        return result.outcome() == ScimDiscoveryOutcome.FAILED || result.outcome() == ScimDiscoveryOutcome.AUTHENTICATION_REQUIRED
            ? result.detail()
            : null;
    }
}
