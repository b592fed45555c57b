/*
 * Search filter for LLM proxies: an optional text query and status, plus a sort order.
 */
package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListSort;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;

import org.jspecify.annotations.Nullable;

public record LlmProxySearchCriteria(@Nullable String query, @Nullable LlmStatus status, LlmProxyListSort sort) {
	public static LlmProxySearchCriteria of(@Nullable String query, @Nullable LlmStatus status, LlmProxyListSort sort) {
		// A null sort becomes LlmProxyListSort.defaultSort(), so criteria built here always carry
		// a sort; the plain constructor does not apply this default.
		return new LlmProxySearchCriteria(query, status, sort != null ? sort : LlmProxyListSort.defaultSort());
	}
}
