/*
 * Merges an LLM proxy's stored record with the live APIM definition. The one-argument reconcile
 * resolves the environment's managed provider inventory and delegates to the three-argument form.
 * That form reads the APIM API and, when one is found, overlays its fields and provider settings
 * onto the stored detail and recounts the models from the overlaid providers. A missing API or a
 * failed read returns the stored detail unchanged.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;
import com.mineza.gamma.module.aim.core.provider.model.Provider;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Reconciles an LLM proxy's stored intent with the deployed state of its APIM API.
 *
 * <p>Name, description, version, context path, status, visibility and provider settings
 * follow APIM; the stored intent answers alone when APIM has no such API or cannot be read.
 */
@DomainService
@RequiredArgsConstructor
public class LlmProxyDeployedStateDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyDeployedStateDomainService.class);

    private final ApimLlmProxyRepository apimSource;
    private final ManagedProviderRoutingNames managedRoutingNames;

    public LlmProxyDetail reconcile(LlmProxyDetail stored, String environmentId) {
        // The inventory is resolved on every call here; the other overload takes an inventory that
        // is already resolved, so it can be resolved once and reused.
        return reconcile(stored, environmentId, managedRoutingNames.inventoryIn(environmentId));
    }

    /** The overlay with the provider inventory already resolved. */
    public LlmProxyDetail reconcile(
        LlmProxyDetail stored,
        String environmentId,
        Function<LlmProvider.Managed, @Nullable Provider> deployedInventory
    ) {
        Optional<LlmProxyDetail> deployed;
        try {
            deployed = apimSource.findById(stored.id(), environmentId);
        } catch (RuntimeException e) {
            log.warn(
                "Could not read LLM proxy {} from APIM in environment {}; answering with its stored intent",
                stored.id(),
                environmentId,
                e
            );
            // Only the APIM read is guarded: its failure is logged with the stack trace and
            // swallowed, so it never reaches the caller.
            return stored;
        }
        return deployed
            .map(live -> {
                var providers = LlmProviderDeployedSettings.overlay(stored.providers(), live.providers(), deployedInventory);
                // Only a null live context path falls back to the stored one; a null name,
                // description, version, status or visibility from APIM replaces the stored value.
                return stored
                    .withName(live.name())
                    .withDescription(live.description())
                    .withApiVersion(live.apiVersion())
                    .withContextPath(live.contextPath() != null ? live.contextPath() : stored.contextPath())
                    .withStatus(live.status())
                    .withVisibility(live.visibility())
                    .withProviders(providers)
                    .withModelCount(countModels(providers));
            })
            .orElse(stored);
    }

    /**
     * Sums the model lists of the providers, and the switch covers the three provider kinds with
     * no default; for example, an Inline provider with 2 models and a Managed provider with 3 give
     * 5.
     */
    private static int countModels(List<LlmProvider> providers) {
        return providers
            .stream()
            .mapToInt(provider ->
                switch (provider) {
                    case LlmProvider.Inline inline -> inline.models().size();
                    case LlmProvider.Catalog catalog -> catalog.models().size();
                    case LlmProvider.Managed managed -> managed.models().size();
                }
            )
            .sum();
    }
}
