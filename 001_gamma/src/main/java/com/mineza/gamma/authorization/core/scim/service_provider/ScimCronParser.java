/*
 * Contract for cron handling; nextAfter returns an Optional, so callers must handle the case where
 * no later time is given.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import java.time.Instant;
import java.util.Optional;

/** Checks cron expressions and finds their next fire time (UTC). */
public interface ScimCronParser {
    boolean isValid(String cron);

    Optional<Instant> nextAfter(String cron, Instant after);
}
