package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;

/**
 * Reads one LLM-proxy export entry into a create command.
 */
public interface LlmProxyImportReaderPort {
	/** Parses the entry and returns the command it describes. */
	CreateLlmProxyCommand read(
		String envelopeJson,
		String environmentId,
		ProviderLinkScope linkScope,
		PlanRecovery planRecovery
	);
}
