/*
 * Single abstract method, so a lambda can be passed to openSession.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import java.time.Duration;

/** Called before the directory client waits to retry a page; throws to stop the run instead. */
@FunctionalInterface
public interface ScimRetryGuard {
    void beforeRetry(Duration busyFor, String reason);
}
