/*
 * Contract for reading ServiceProviderConfig; the credential may be null.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import com.mineza.gamma.authorization.core.scim.model.ScimCredential;

import org.jspecify.annotations.Nullable;

/** Reads a directory's ServiceProviderConfig. */
public interface ScimDiscoveryClient {
    ScimDiscoveryResult discover(String baseUrl, @Nullable ScimCredential credential);
}
