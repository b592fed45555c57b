/*
 * Port that pushes a changed catalog model out to providers and reports the propagation outcome to
 * the caller.
 */
package com.mineza.gamma.module.aim.core.model.port.service_provider;

import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;

import java.util.UUID;

public interface CatalogModelChangePropagationPort {
    ProviderPropagation propagateCatalogModel(String organizationId, String environmentId, UUID modelId, String userId);
}
