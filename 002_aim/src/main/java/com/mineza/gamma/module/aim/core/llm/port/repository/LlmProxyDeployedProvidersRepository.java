package com.mineza.gamma.module.aim.core.llm.port.repository;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The deployed providers recorded per LLM proxy of an environment.
 */
public interface LlmProxyDeployedProvidersRepository {

	/**
	 * Records the providers deployed for the proxy and returns their UUIDs as a set, so repeated
	 * ids appear once.
	 */
	Set<UUID> recordDeployed(String environmentId, String proxyId, List<? extends LlmProvider> providers);

	/**
	 * An empty Optional and a present but empty set are different results.
	 */
	Optional<Set<UUID>> findDeployed(String environmentId, String proxyId);
}
