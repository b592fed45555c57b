package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

/**
 * gammaBlock has the shape returned by LlmProxyExportAssemblerPort.assemble. excludeAdditionalData
 * is a set, so each section is named at most once.
 */
public interface LlmProxyExportPort {
	/**
	 * Bundles an LLM proxy export block into the export file of the proxy's API, without the
	 * additional data named in excludeAdditionalData.
	 */
	GammaExportFile export(String apiId, LlmProxyExport gammaBlock, Set<String> excludeAdditionalData,
			ExecutionContext executionContext, String userId);
}
