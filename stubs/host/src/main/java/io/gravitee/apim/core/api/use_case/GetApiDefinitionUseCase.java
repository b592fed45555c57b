// Stand-in for the host's type: reads the definition of an API.
package io.gravitee.apim.core.api.use_case;

import io.gravitee.definition.model.ApiDefinition;

public interface GetApiDefinitionUseCase {
    record Input(String apiId) {}

    /** {@code apiDefinition} is null when the API has no definition. */
    record Output(ApiDefinition apiDefinition) {}

    Output execute(Input input);
}
