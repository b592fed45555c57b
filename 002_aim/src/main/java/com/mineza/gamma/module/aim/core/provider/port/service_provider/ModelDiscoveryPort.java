package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import java.util.List;

/**
 * Probes a provider's model-listing endpoint to validate a connection and discover its models.
 */
public interface ModelDiscoveryPort {

    /**
     * Probes the endpoint, authenticating with the given already-resolved credential material,
     * and returns whether it was reachable together with the discovered models.
     */
    DiscoveryResult testAndDiscover(ProviderConnection connection, SecretMaterial credential);

    /**
     * Probes the endpoint unauthenticated, for connections without a credential.
     */
    DiscoveryResult discoverWithoutCredential(ProviderConnection connection);

    /**
     * Probes the endpoint to verify the given upstream ids; by default the same as
     * {@link #testAndDiscover}.
     */
    default DiscoveryResult testAndVerify(ProviderConnection connection, SecretMaterial credential,
            List<String> upstreamIds) {
        // The default ignores upstreamIds and performs a full discovery. Implementations that can
        // check the given ids specifically must override it.
        return testAndDiscover(connection, credential);
    }
}
