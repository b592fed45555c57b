/*
 * Looks up a policy plugin through PolicyPluginCrudService and reports the names of the flow
 * phases it declares for the LLM_PROXY protocol. An unknown policy gives an empty Optional. A
 * known plugin with no compatibility map, or no LLM_PROXY entry in it, gives a present empty set,
 * so callers can tell "no such policy" apart from "not usable on an LLM proxy".
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.PolicyCatalogPort;

import io.gravitee.apim.core.plugin.crud_service.PolicyPluginCrudService;
import io.gravitee.apim.core.plugin.model.PolicyPlugin;
import io.gravitee.rest.api.model.v4.policy.ApiProtocolType;
import io.gravitee.rest.api.model.v4.policy.FlowPhase;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves a policy's supported flow phases through APIM's {@link PolicyPluginCrudService}, keeping only the phases it declares for
 * the LLM proxy protocol.
 */
@Component
@RequiredArgsConstructor
public class ApimPolicyCatalog implements PolicyCatalogPort {

    private final PolicyPluginCrudService policyPluginCrudService;

    @Override
    public Optional<Set<String>> llmPhasesOf(String policy) {
        return policyPluginCrudService.get(policy).map(ApimPolicyCatalog::llmPhasesOf);
    }

    private static Set<String> llmPhasesOf(PolicyPlugin plugin) {
        Map<ApiProtocolType, Set<FlowPhase>> compatibility = plugin.getFlowPhaseCompatibility();
        Set<FlowPhase> phases = compatibility == null ? null : compatibility.get(ApiProtocolType.LLM_PROXY);
        // Phases are reported by their enum constant names, in an unmodifiable set.
        return phases == null
            ? Set.of() // no phases declared for an LLM proxy
            : phases.stream().map(Enum::name).collect(Collectors.toUnmodifiableSet());
    }
}
