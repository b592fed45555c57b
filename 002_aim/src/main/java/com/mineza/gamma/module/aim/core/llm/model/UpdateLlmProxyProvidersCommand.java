package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/**
 * Payload replacing the providers of an LLM proxy.
 */
public interface UpdateLlmProxyProvidersCommand {
    /**
     * The list must be non-empty, and each provider is validated in turn.
     */
    @NotEmpty
    List<? extends @Valid LlmProvider> providers();
}
