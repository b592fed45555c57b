/*
 * Returns the schema of the managed provider from the catalog provider schema port, with no input
 * and no environment scoping.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.llm.model.CatalogProviderSchema;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.CatalogProviderSchemaPort;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetManagedProviderSchemaUseCase {

    private final CatalogProviderSchemaPort catalogProviderSchemaPort;

    public Output execute() {
        // Unlike GetCatalogProviderSchemaUseCase, this call takes no source id.
        return new Output(catalogProviderSchemaPort.managedProvider());
    }

    public record Output(CatalogProviderSchema schema) {}
}
