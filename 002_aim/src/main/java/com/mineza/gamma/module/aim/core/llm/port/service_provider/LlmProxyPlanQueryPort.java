package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;

import java.util.List;

/**
 * Lookup is scoped by both environment and llmProxyId, not by proxy id alone.
 */
public interface LlmProxyPlanQueryPort {
	/**
	 * Every plan of the LLM proxy {@code llmProxyId}.
	 */
	List<LlmProxyPlan> findAllByLlmProxyId(String llmProxyId, String environmentId);
}
