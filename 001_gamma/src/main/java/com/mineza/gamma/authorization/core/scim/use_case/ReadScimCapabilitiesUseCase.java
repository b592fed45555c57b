/*
 * Queries a connection's SCIM service live for its capabilities and returns what it finds. It
 * stores nothing and writes no audit entry.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ReadScimCapabilitiesUseCase {

    private final ScimConnectionRepository repository;
    private final ScimDiscoveryClient discoveryClient;
    private final SecretCipher secretCipher;

    /**
     * The ids are not checked for blankness here; a missing connection fails with a not-found
     * exception.
     */
    public Output execute(Input input) {
        var connection = repository
            .findById(input.environmentId(), input.connectionId())
            .orElseThrow(() -> new ScimConnectionNotFoundException(input.environmentId(), input.connectionId()));
        // The stored secret is decrypted only for this call and turned into a credential for the
        // discovery request.
        var credential = connection.credential(secretCipher.decrypt(connection.secretCiphertext()));
        return new Output(discoveryClient.discover(connection.baseUrl(), credential));
    }

    public record Input(String environmentId, String connectionId) {}

    public record Output(ScimDiscoveryResult result) {}
}
