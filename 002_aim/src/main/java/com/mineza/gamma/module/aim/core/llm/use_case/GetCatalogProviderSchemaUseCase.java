/*
 * Returns the catalog provider schema for one source id, scoped to the environment of the
 * execution context; the port's result is wrapped in Output unchanged.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.llm.model.CatalogProviderSchema;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.CatalogProviderSchemaPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.UUID;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetCatalogProviderSchemaUseCase {

    private final CatalogProviderSchemaPort catalogProviderSchemaPort;

    public Output execute(Input input) {
        // No user is involved, so the lookup depends only on the environment id and the source
        // UUID.
        return new Output(catalogProviderSchemaPort.get(input.executionContext().getEnvironmentId(), input.sourceId()));
    }

    public record Input(ExecutionContext executionContext, UUID sourceId) {}

    public record Output(CatalogProviderSchema schema) {}
}
