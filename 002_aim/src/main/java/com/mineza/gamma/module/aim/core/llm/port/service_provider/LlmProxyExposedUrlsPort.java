/*
 * Port that looks up where an API can be reached, given its id.
 */
package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/** The api's exposed URLs. */
public interface LlmProxyExposedUrlsPort {
	/**
	 * Returns a list, so one API may expose several URLs.
	 */
	List<String> get(String apiId, ExecutionContext executionContext);
}
