package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyConfigurationSchema;

/**
 * The LLM proxy connector's configuration schema.
 */
public interface LlmConnectorSchemaPort {
	/**
	 * Takes no arguments, so the schema does not vary by environment or proxy.
	 */
	LlmProxyConfigurationSchema get();
}
