package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;

/// Resolves an imported catalog provider into an {@link LlmProvider.Catalog}
/// for the importing environment.
public interface LlmImportCatalogResolverPort {
	/**
	 * Turns the export-side form into the domain LlmProvider.Catalog, resolved against the
	 * importing environment's id.
	 */
	LlmProvider.Catalog resolve(LlmProxyExport.Provider.Catalog shipped, String environmentId);
}
