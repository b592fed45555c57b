// Stand-in for the host's flow check: each step must name a policy, and each step configuration must be a JSON object.
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.core.flow.domain_service.FlowValidationDomainService;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import java.util.List;
import java.util.stream.Stream;
import org.springframework.stereotype.Component;

@Component
public class InMemoryFlowValidationDomainService implements FlowValidationDomainService {

    private final ObjectMapper objectMapper;

    public InMemoryFlowValidationDomainService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public List<Flow> validateAndSanitizeHttpV4(ApiType apiType, List<Flow> flows) {
        // Only the policy name and the JSON-object shape of each step configuration are checked,
        // and the flows come back unchanged; the host's service also checks each policy's
        // configuration against that policy's schema and returns sanitized flows.
        flows.forEach(flow ->
            Stream.of(flow.getRequest(), flow.getResponse()).filter(steps -> steps != null).flatMap(List::stream).forEach(this::check)
        );
        return flows;
    }

    private void check(Step step) {
        if (step.getPolicy() == null || step.getPolicy().isBlank()) {
            throw new ValidationDomainException("A step of a flow names no policy");
        }
        try {
            if (step.getConfiguration() != null && !objectMapper.readTree(step.getConfiguration()).isObject()) {
                throw new ValidationDomainException("The configuration of the policy [" + step.getPolicy() + "] is not a JSON object");
            }
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new ValidationDomainException("The configuration of the policy [" + step.getPolicy() + "] is not JSON");
        }
    }
}
