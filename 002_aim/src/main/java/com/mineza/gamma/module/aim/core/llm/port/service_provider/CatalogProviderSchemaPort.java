package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.CatalogProviderSchema;

import java.util.UUID;

/**
 * Two schema sources. A catalog model's schema is looked up per environment; the
 * connected-provider schema takes no arguments.
 */
public interface CatalogProviderSchemaPort {

    /** The provider-configuration schema of the catalog model. */
    CatalogProviderSchema get(String environmentId, UUID catalogModelId);

    /** The schema of a connected provider. */
    CatalogProviderSchema managedProvider();
}
