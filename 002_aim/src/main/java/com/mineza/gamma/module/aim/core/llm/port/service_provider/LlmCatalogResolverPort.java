package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;

/**
 * Resolves a create command into a {@link ResolvedLlmProxyDefinition} the
 * writer can create.
 */
public interface LlmCatalogResolverPort {
	/**
	 * The result type is the one LlmProxyApimWriterPort.createLlmProxyApi consumes. environmentId
	 * scopes the catalog the command is resolved against.
	 */
	ResolvedLlmProxyDefinition resolve(CreateLlmProxyCommand command, String environmentId);
}
