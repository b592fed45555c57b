/*
 * Fetches a directory's service-provider capabilities from only a base URL, and rejects a blank
 * URL first.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/** Reads a directory's public ServiceProviderConfig before any connection exists. */
@UseCase
@AllArgsConstructor
public class DiscoverScimProviderUseCase {

    private final ScimDiscoveryClient discoveryClient;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.baseUrl(), "baseUrl");
        // No credential is passed, since no connection or stored secret exists yet to supply one.
        return new Output(discoveryClient.discover(input.baseUrl(), null));
    }

    public record Input(String baseUrl) {}

    public record Output(ScimDiscoveryResult result) {}
}
