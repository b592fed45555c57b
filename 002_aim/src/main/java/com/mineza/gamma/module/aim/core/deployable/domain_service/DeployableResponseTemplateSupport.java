package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableResponseTemplatesException;

import io.gravitee.apim.core.DomainService;
import io.gravitee.definition.model.v4.ApiType;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Resolves whether a deployable supports response templates from its API type.
 */
@DomainService
public class DeployableResponseTemplateSupport {

    /**
     * Only A2A proxies support response templates; every other API type is rejected by
     * requireSupported.
     */
    private static final Set<ApiType> SUPPORTED_TYPES = Set.of(ApiType.A2A_PROXY);

    /**
     * @throws InvalidDeployableResponseTemplatesException when the API type does not support
     *     response templates
     */
    public void requireSupported(@Nullable ApiType apiType) {
        if (apiType == null || !SUPPORTED_TYPES.contains(apiType)) {
            throw new InvalidDeployableResponseTemplatesException("Response templates are not available for this proxy type.");
        }
    }
}
