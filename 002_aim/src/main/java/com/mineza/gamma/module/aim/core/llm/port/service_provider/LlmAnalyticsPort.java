/*
 * Port that fetches LLM stats for many APIs over one time window in a single call.
 */
package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmStats;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;

/**
 * Each query carries the caller's execution context and user id.
 */
public interface LlmAnalyticsPort {

	/**
	 * Per-api stats for `from..to`, keyed by api id.
	 */
	Map<String, LlmStats> statsByApi(
		ExecutionContext executionContext,
		String userId,
		Collection<String> apiIds,
		Instant from,
		Instant to
	);
}
