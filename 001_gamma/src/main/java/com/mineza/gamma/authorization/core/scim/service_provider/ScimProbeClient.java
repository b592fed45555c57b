/*
 * Contract for a connectivity probe; unlike discovery, the credential is not marked nullable, and
 * the sync scope is passed along.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

/** Asks a directory whether it answers, accepts the credential and how many resources it holds. */
public interface ScimProbeClient {
    ScimProbeResult probe(String baseUrl, ScimCredential credential, ScimSyncScope scope);
}
