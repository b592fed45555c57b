package com.mineza.gamma.module.aim.core.llm.port.repository;

import com.mineza.gamma.module.aim.core.llm.model.AdoptableLlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyFlows;

import io.gravitee.common.data.domain.Page;

import java.time.Instant;
import java.util.Optional;

/**
 * Read access to the LLM proxies created directly in APIM.
 */
public interface ApimLlmProxyRepository {

	/**
	 * Returns one page of APIM-created proxies. A null ids in the criteria means no restriction.
	 */
	Page<LlmProxy> search(LlmProxyCriteria criteria, int page, int size);

	/**
	 * Lookups here are scoped by environment id. An empty Optional means no match in that
	 * environment.
	 */
	Optional<LlmProxyDetail> findById(String proxyId, String environmentId);

	/**
	 * One page of the ids of LLM-proxy APIs of the environment updated since
	 * {@code since}.
	 */
	Page<String> findIdsUpdatedSince(String environmentId, java.time.Instant since, int page, int size);

	Optional<LlmProxyFlows> findFlows(String proxyId, String environmentId);

	Optional<AdoptableLlmProxy> findAdoptable(String proxyId, String environmentId);
}
