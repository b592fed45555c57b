package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import java.util.Optional;

/// Reads an LLM proxy's primary owner.
public interface LlmProxyPrimaryOwnerPort {
	/**
	 * Empty when no primary owner is found for id in the environment.
	 */
	Optional<LlmProxyDetail.PrimaryOwner> findPrimaryOwner(String environmentId, String id);
}
