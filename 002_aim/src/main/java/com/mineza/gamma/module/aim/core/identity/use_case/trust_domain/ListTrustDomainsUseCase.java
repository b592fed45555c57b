/*
 * Returns the trust domains that the directory client reports for one organization, environment
 * and domain scope. execute passes the three Input identifiers through unchanged and wraps the
 * client's list in Output, with no filtering, validation or error handling of its own.
 */
package com.mineza.gamma.module.aim.core.identity.use_case.trust_domain;

import com.mineza.gamma.module.aim.core.identity.model.TrustDomain;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

/** Lists the external trust domains known to AM. */
@UseCase
@RequiredArgsConstructor
public class ListTrustDomainsUseCase {

    private final AmDirectoryClient amDirectoryClient;

    public Output execute(Input input) {
        return new Output(amDirectoryClient.listTrustDomains(input.orgId(), input.envId(), input.domainId()));
    }

    public record Input(String orgId, String envId, String domainId) {}

    public record Output(List<TrustDomain> trustDomains) {}
}
