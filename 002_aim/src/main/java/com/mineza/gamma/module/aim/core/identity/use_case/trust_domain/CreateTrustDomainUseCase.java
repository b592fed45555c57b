/*
 * Validates a request to create a trust domain and passes it to the directory client. A caller
 * builds an Input. execute throws InvalidAgentRequestException, before any client call, if name or
 * jwksUrl is null or only whitespace, and wraps the TrustDomain the client returns in an Output.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.trust_domain;

import com.mineza.gamma.module.aim.core.identity.exception.InvalidAgentRequestException;
import com.mineza.gamma.module.aim.core.identity.model.TrustDomain;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

/** Registers an external trust domain in AM (name + JWKS URL). */
@UseCase
@RequiredArgsConstructor
public class CreateTrustDomainUseCase {

    private final AmDirectoryClient amDirectoryClient;

    public Output execute(Input input) {
        if (input.name() == null || input.name().isBlank()) {
            throw new InvalidAgentRequestException("trust-domain name is required");
        }
        if (input.jwksUrl() == null || input.jwksUrl().isBlank()) {
            throw new InvalidAgentRequestException("jwksUrl is required");
        }
        return new Output(amDirectoryClient.createTrustDomain(
                input.orgId(), input.envId(), input.domainId(), input.name(), input.jwksUrl()));
    }

    /**
     * orgId, envId and domainId go to the client exactly as given, because execute never checks
     * them for null or blank.
     */
    public record Input(String orgId, String envId, String domainId, String name, String jwksUrl) {}

    public record Output(TrustDomain trustDomain) {}
}
