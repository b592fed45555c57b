package com.mineza.gamma.authorization.core.am.service_provider;

import com.mineza.gamma.authorization.api.AuthzCallerContext;

import io.gravitee.apim.core.async_job.model.AsyncJob;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;

/**
 * Core port: run an AM user sync asynchronously for a given connection, tracked by the given
 * AsyncJob.
 */
public interface AmUserSyncRunner {
    /**
     * Starts the sync and returns without waiting for it; the given AsyncJob tracks the run.
     */
    void runAsync(AsyncJob job, AuthzCallerContext caller, AmConnection connection);
}
