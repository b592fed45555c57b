/*
 * Answers whether any LLM proxy in the given environment points at a catalog model, by turning the
 * model id into a UUID and asking the proxy repository for a match.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.model.port.service_provider.ModelReferenceChecker;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link ModelReferenceChecker} adapter backed by the LLM proxy repository.
 */
@Component
@AllArgsConstructor
public class LlmProxyModelReferenceChecker implements ModelReferenceChecker {

    private final LlmProxyRepository llmProxyRepository;

    @Override
    public boolean isModelReferenced(String environmentId, String modelId) {
        // UUID.fromString throws IllegalArgumentException for a modelId that is not a UUID string,
        // so a malformed id fails instead of returning false.
        return llmProxyRepository.existsByCatalogModelId(UUID.fromString(modelId), environmentId);
    }
}
