/*
 * Contract for background execution; runAsync returns void, so callers get no result from it.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;

/** Runs a claimed sync or purge run in the background. */
public interface ScimSyncRunner {
    void runAsync(ScimSyncRun run, ScimConnection connection, AuthzCallerContext caller);
}
