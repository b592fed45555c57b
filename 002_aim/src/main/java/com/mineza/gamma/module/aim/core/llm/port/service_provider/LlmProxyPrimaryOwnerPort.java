package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import java.util.Optional;

/// Reads an LLM proxy's primary owner.
public interface LlmProxyPrimaryOwnerPort {
	/**
	 * Empty when no primary owner is found for the proxy in the organization.
	 */
	Optional<LlmProxyDetail.PrimaryOwner> findPrimaryOwner(String organizationId, String llmProxyId);
}
