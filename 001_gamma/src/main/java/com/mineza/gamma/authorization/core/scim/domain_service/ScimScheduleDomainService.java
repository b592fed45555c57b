/*
 * Computes when a connection's cron schedule next fires, or gives nothing if the connection is
 * disabled or unscheduled. isDue compares that time with a given instant.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimCronParser;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@DomainService
@RequiredArgsConstructor
public class ScimScheduleDomainService {

    private final ScimCronParser cronParser;

    public Optional<Instant> nextRunAt(final ScimConnection connection, @Nullable final ScimSyncRun latest) {
        if (!connection.enabled() || !connection.isScheduled()) {
            return Optional.empty();
        }
        // The anchor is the latest run's start time, or the connection's last update when it has
        // never run.
        final Instant anchor = latest == null ? connection.updatedAt() : latest.startedAt();
        return cronParser.nextAfter(connection.cron(), anchor);
    }

    public boolean isDue(final ScimConnection connection, @Nullable final ScimSyncRun latest, final Instant now) {
        // Inclusive: a next run exactly at now counts as due.
        return nextRunAt(connection, latest).filter(next -> !next.isAfter(now)).isPresent();
    }
}
