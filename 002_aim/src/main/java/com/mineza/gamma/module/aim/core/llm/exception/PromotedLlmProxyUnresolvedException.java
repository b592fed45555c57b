/*
 * Validation error with the code llm.promotion.unresolved whose message lists the missing provider
 * slugs and model names, each list joined by commas.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.List;

/**
 * Lists the provider slugs and model names a promoted proxy needs but cannot find in this environment.
 */
public class PromotedLlmProxyUnresolvedException extends ValidationDomainException {

    public PromotedLlmProxyUnresolvedException(List<String> missingProviders, List<String> missingModels) {
        super(message(missingProviders, missingModels), "llm.promotion.unresolved");
    }

    /**
     * Builds the sentence piece by piece, providers first and then models; e.g. providers [a] and
     * models [m] give "...needs providers with the slugs a, and the models m in this
     * environment...".
     */
    private static String message(List<String> missingProviders, List<String> missingModels) {
        StringBuilder missing = new StringBuilder("This LLM proxy was promoted from another environment and needs");
        if (!missingProviders.isEmpty()) {
            missing.append(" providers with the slugs ").append(String.join(", ", missingProviders));
        }
        // When no providers are listed, a single space replaces the ", and " joiner, so the models
        // clause follows "needs" directly.
        if (!missingModels.isEmpty()) {
            missing.append(missingProviders.isEmpty() ? " " : ", and ").append("the models ").append(String.join(", ", missingModels));
        }
        return missing
            .append(" in this environment. Add them to the inventory, visible to the proxy's primary owner, then deploy again.")
            .toString();
    }
}
