/*
 * Port that turns a stored LLM proxy into its portable export.
 */
package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;

public interface LlmProxyExportAssemblerPort {
	/**
	 * The result is the gammaBlock that LlmProxyExportPort.export takes.
	 */
	LlmProxyExport assemble(LlmProxyDetail proxy, String environmentId);
}
