package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

/**
 * build has the shape returned by LlmProxyExportAssemblerPort.assemble. declarationIds is a set,
 * so each declaration is named at most once.
 */
public interface LlmProxyExportPort {
	/**
	 * Bundles an LLM proxy export, together with the given declarations, into an
	 * export file for the environment.
	 */
	GammaExportFile export(String environmentId, LlmProxyExport build, Set<String> declarationIds,
			ExecutionContext executionContext, String userAgent);
}
