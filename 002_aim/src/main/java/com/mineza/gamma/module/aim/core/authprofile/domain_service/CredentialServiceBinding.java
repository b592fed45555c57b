/*
 * Looks up the named service, then checks the strategy; each failure raises a validation error
 * with its own code and returns nothing on success.
 */
package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderServices;
import com.mineza.gamma.module.aim.core.provider.model.ProviderService;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;

import lombok.RequiredArgsConstructor;

/** Checks that a credential's service is a known provider service accepting the credential's strategy. */
@DomainService
@RequiredArgsConstructor
public class CredentialServiceBinding {

    private final ProviderServices providerServices;

    public void validate(String serviceId, AuthProfileStrategy strategy) {
        // An unknown id fails first, with credential.serviceId.unknown, before the strategy is
        // looked at.
        ProviderService service = providerServices.find(serviceId).orElseThrow(() ->
            new ValidationDomainException("Service [" + serviceId + "] is unknown", "credential.serviceId.unknown"));
        // A service that accepts only API_KEY, for example, rejects a BEARER credential with
        // credential.strategy.unsupported.
        if (!service.acceptedStrategies().contains(strategy)) {
            throw new ValidationDomainException(
                "Service [" + serviceId + "] does not accept " + strategy + " credentials", "credential.strategy.unsupported");
        }
    }
}
