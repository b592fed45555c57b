package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * Configuration for api-key security.
 *
 * @param source Where the provided api key is expected to be found.
 * @param enableCustomApiKeyHeader Enable custom header key name.
 * @param apiKeyHeader Custom header key name (explicitly required when {@code enableCustomApiKeyHeader} is true).
 * @param propagateApiKey Propagate api key.
 */
public record ApiKeyConfiguration(
        @NotNull ApiKeySource source,
        boolean enableCustomApiKeyHeader,
        @Nullable String apiKeyHeader,
        boolean propagateApiKey) {

    public enum ApiKeySource {
        HEADER,
        BEARER,
        QUERY_PARAMETER
    }

    /**
     * Bean Validation reads this is-prefixed method as a property. It has no group, so it runs in
     * the Default group.
     */
    @AssertTrue(message = "API_KEY plan with enableCustomApiKeyHeader=true requires a non-blank 'apiKeyHeader'.")
    public boolean isApiKeyHeaderPresentWhenCustomEnabled() {
        // A null or blank header fails only when the custom header is enabled. With it disabled,
        // any header value passes.
        return !enableCustomApiKeyHeader || (apiKeyHeader != null && !apiKeyHeader.isBlank());
    }
}
