/*
 * Returns the LLM proxy configuration schema from the connector schema port, wrapped unchanged in
 * Output.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyConfigurationSchema;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmConnectorSchemaPort;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetLlmProxyConfigurationSchemaUseCase {

    private final LlmConnectorSchemaPort connectorSchemaPort;

    /**
     * Takes no input: neither a user nor an environment is passed to the port.
     */
    public Output execute() {
        return new Output(connectorSchemaPort.get());
    }

    public record Output(LlmProxyConfigurationSchema schema) {}
}
