/*
 * Contract for token access; evict drops the cached token, so the next accessToken call fetches a
 * fresh one.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import com.mineza.gamma.authorization.core.scim.model.ScimCredential;

/** Fetches (and caches) the access token of a token-endpoint credential. */
public interface ScimTokenSource {
    String accessToken(ScimCredential credential);

    void evict(ScimCredential credential);
}
