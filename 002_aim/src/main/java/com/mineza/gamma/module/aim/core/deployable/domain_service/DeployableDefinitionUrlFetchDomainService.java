package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DefinitionUrlImportPolicy;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.api.domain_service.FetchApiDefinitionFromUrlDomainService;

import lombok.AllArgsConstructor;

/**
 * Fetches a deployable's definition document from a URL.
 *
 * <p>The fetch goes through APIM's {@link FetchApiDefinitionFromUrlDomainService}. The
 * {@link DefinitionUrlImportPolicy} supplies the URL whitelist and whether private hosts are
 * reachable.
 */
@DomainService
@AllArgsConstructor
public class DeployableDefinitionUrlFetchDomainService {

    private final FetchApiDefinitionFromUrlDomainService fetchApiDefinitionFromUrlDomainService;
    private final DefinitionUrlImportPolicy policy;

    /**
     * Fetches the document at {@code url} as text.
     */
    public String fetch(String organizationId, String url) {
        // The whitelist and private-host flag are read from the policy on every call, so each
        // fetch uses the values the policy returns at that moment.
        return fetchApiDefinitionFromUrlDomainService.fetch(
            organizationId,
            url,
            policy.whitelist(),
            policy.allowPrivate()
        );
    }
}
