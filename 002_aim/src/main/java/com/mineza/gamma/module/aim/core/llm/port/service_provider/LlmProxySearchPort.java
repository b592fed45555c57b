/*
 * Port that returns one page of LLM proxies for a given user.
 */
package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface LlmProxySearchPort {
	/**
	 * The page and size arguments select the page, and criteria supplies the query, status and
	 * sort.
	 */
	Page<LlmProxy> search(
		ExecutionContext executionContext,
		User user,
		int page,
		int size,
		LlmProxySearchCriteria criteria
	);
}
