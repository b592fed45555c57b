/*
 * Answers provider-usage questions by querying the LLM proxy repository within one environment. It
 * uses two repository paths. findByProviderId returns proxy details, and their provider entries
 * are read for model names. findIdsByProviderIds returns only ids, which are then resolved to
 * proxies through a paged search. deployedOnlyConsumersOf compares the two paths and reports
 * proxies that the id lookup finds but the detail lookup does not. Returned consumer lists are
 * sorted by name case-insensitively, except consumerNamesOf, which keeps the search's order.
 */
package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyCriteria;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConsumer;
import com.mineza.gamma.module.aim.core.provider.model.ProviderDeployedConsumer;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderConsumersPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderModelsUsagePort;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Derives provider usage from the LLM proxies stored in the repository.
 */
@RequiredArgsConstructor
public class LlmProxyProviderModelsUsage implements ProviderModelsUsagePort, ProviderConsumersPort {

    private final LlmProxyRepository llmProxyRepository;

    @Override
    public boolean isConsumed(String environmentId, UUID providerId) {
        // This is only an existence check, and no proxy is loaded.
        return llmProxyRepository.existsByProviderId(providerId, environmentId);
    }

    @Override
    public List<ProviderConsumer> consumersOf(String environmentId, UUID providerId) {
        return llmProxyRepository.findByProviderId(providerId, environmentId).stream()
                .map(proxy -> new ProviderConsumer(proxy.id(), proxy.name(), modelNamesOf(proxy, providerId)))
                .sorted(Comparator.comparing(ProviderConsumer::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public List<String> consumerNamesOf(String environmentId, UUID providerId) {
        Set<String> ids = llmProxyRepository.findIdsByProviderIds(List.of(providerId), environmentId);
        // An empty id set returns early, so search is never called with a page size of zero.
        if (ids.isEmpty()) {
            return List.of();
        }
        // Requesting page 0 with a size of ids.size() fetches every matching proxy in one page:
        // for example, 3 ids give one page of at most 3 proxies.
        return llmProxyRepository
                .search(new LlmProxyCriteria(environmentId, ids), 0, ids.size())
                .getContent()
                .stream()
                .map(LlmProxy::name)
                .toList();
    }

    @Override
    public List<ProviderDeployedConsumer> deployedOnlyConsumersOf(String environmentId, UUID providerId) {
        // Proxies found by the id lookup but not by the detail scan.
        HashSet<String> deployedOnly =
                new HashSet<>(llmProxyRepository.findIdsByProviderIds(List.of(providerId), environmentId));
        // Removing each id that has a detail record leaves the difference: for example, ids {a, b,
        // c} with details for a and c leave {b}.
        llmProxyRepository.findByProviderId(providerId, environmentId).forEach(proxy -> deployedOnly.remove(proxy.id()));
        // If the detail scan covers every id, no search is run.
        if (deployedOnly.isEmpty()) {
            return List.of();
        }
        return llmProxyRepository
                .search(new LlmProxyCriteria(environmentId, deployedOnly), 0, deployedOnly.size())
                .getContent()
                .stream()
                .map(proxy -> new ProviderDeployedConsumer(proxy.id(), proxy.name()))
                .sorted(Comparator.comparing(ProviderDeployedConsumer::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Keeps only Managed entries whose providerId equals this provider, flattens their models and
     * drops repeated names, so a model listed under two entries appears once, in first-seen order.
     */
    private static List<String> modelNamesOf(LlmProxyDetail proxy, UUID providerId) {
        return proxy.providers().stream()
                .filter(p -> p instanceof LlmProvider.Managed m && providerId.equals(m.providerId()))
                .flatMap(p -> ((LlmProvider.Managed) p).models().stream())
                .map(LlmProvider.Managed.Model::name)
                .distinct()
                .toList();
    }
}
