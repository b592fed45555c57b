// Stand-in for the host's policy plugin registry: the policies an LLM proxy can run, with their phases.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.plugin.crud_service.PolicyPluginCrudService;
import io.gravitee.apim.core.plugin.model.PolicyPlugin;
import io.gravitee.rest.api.model.v4.policy.ApiProtocolType;
import io.gravitee.rest.api.model.v4.policy.FlowPhase;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.springframework.stereotype.Component;

@Component
public class ConfiguredPolicyPluginCrudService implements PolicyPluginCrudService {

    private static final Map<String, Set<FlowPhase>> LLM_PHASES = Map.of(
        "ai-routing", Set.of(FlowPhase.REQUEST),
        "cost-ratelimit", Set.of(FlowPhase.REQUEST),
        "rate-limit", Set.of(FlowPhase.REQUEST),
        "transform-headers", Set.of(FlowPhase.REQUEST, FlowPhase.RESPONSE),
        "ai-prompt-guard-rails", Set.of(FlowPhase.REQUEST)
    );

    @Override
    public Optional<PolicyPlugin> get(String policyId) {
        // Only these five ids are known; any other id gives an empty Optional, whereas the host's
        // registry answers for each installed policy plugin.
        return Optional.ofNullable(LLM_PHASES.get(policyId)).map(phases -> new PolicyPlugin(policyId, Map.of(ApiProtocolType.LLM_PROXY, phases)));
    }
}
