/*
 * Carries the entry point settings of an LLM proxy and converts them to the core config with no
 * changes.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The context path starts with "/" and has one or more segments of letters, digits, ".", "_", "~"
 * or "-", joined by single slashes; "/llm/v1" passes, while "/llm/" and "llm" fail.
 */
public record LlmEntrypointConfigDto(
                                     @NotBlank @Pattern(regexp = "^/[a-zA-Z0-9._~-]+(/[a-zA-Z0-9._~-]+)*$") String contextPath,
                                     boolean enforceUsage,
                                     boolean injectTokenHeaders,
                                     @Nullable Map<String, Object> options) {

    /**
     * Builds a config with no options.
     */
    public LlmEntrypointConfigDto(String contextPath, boolean enforceUsage, boolean injectTokenHeaders) {
        this(contextPath, enforceUsage, injectTokenHeaders, null);
    }

    public LlmEntrypointConfig toCore() {
        return new LlmEntrypointConfig(contextPath, enforceUsage, injectTokenHeaders, options);
    }
}
