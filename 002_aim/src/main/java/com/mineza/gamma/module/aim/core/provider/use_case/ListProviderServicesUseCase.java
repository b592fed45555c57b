/*
 * Gathers what a client needs to pick a service: the service list plus the credential strategies
 * accepted per service type and per publisher.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderCredentialPolicy;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderServices;
import com.mineza.gamma.module.aim.core.provider.model.ProviderService;

import io.gravitee.apim.core.UseCase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/** The selectable services, with the credential strategies accepted per service type and per
 * publisher. */
@UseCase
@RequiredArgsConstructor
public class ListProviderServicesUseCase {

    private final ProviderServices services;

    /**
     * Takes no input. The two strategy maps come from static ProviderCredentialPolicy calls, so
     * only the service list depends on the injected ProviderServices.
     */
    public Output execute() {
        return new Output(
                services.list(),
                ProviderCredentialPolicy.acceptedStrategiesByServiceType(),
                ProviderCredentialPolicy.acceptedStrategiesByPublisher());
    }

    public record Output(
            List<ProviderService> services,
            Map<String, Set<AuthProfileStrategy>> connectionTypes,
            Map<String, Map<String, Set<AuthProfileStrategy>>> publishers) {}
}
