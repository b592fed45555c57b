/*
 * Request payload holding a URL plus optional header or OAuth credentials; the one-argument
 * constructor sets all three to null.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import com.mineza.gamma.module.aim.catalog.imports.OAuthClientCredentials;

public record FetchAgentCardRequest(String url, String authHeaderName, String authHeaderValue, OAuthClientCredentials oauth) {
	public FetchAgentCardRequest(String url) {
		this(url, null, null, null);
	}
}
