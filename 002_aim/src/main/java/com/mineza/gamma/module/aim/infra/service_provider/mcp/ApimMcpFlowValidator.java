/*
 * Checks MCP proxy flows with the APIM flow validation service without letting that service change
 * the caller's objects. validate copies each flow with fresh step lists and steps, passes the
 * copies to validateAndSanitizeHttpV4 for the MCP_PROXY API type, and returns the sanitized list
 * with no issues. When the service throws a validation or invalid-data exception, it returns the
 * caller's original flows with one severe issue whose text comes from message.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpFlowValidationPort;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.core.flow.domain_service.FlowValidationDomainService;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Validates {@code MCP_PROXY} flows through the core {@link FlowValidationDomainService} and returns
 * the sanitized flows. A validation failure is returned as a severe issue alongside the original
 * flows rather than thrown.
 */
@Component
@AllArgsConstructor
public class ApimMcpFlowValidator implements McpFlowValidationPort {

    private final FlowValidationDomainService flowValidationDomainService;

    @Override
    public Result validate(List<Flow> flows) {
        // An empty input returns two empty lists without calling the service.
        if (flows.isEmpty()) {
            return new Result(List.of(), List.of());
        }
        // Validate copies so the caller's flows and step lists are not modified by the validator.
        List<Flow> copies = new ArrayList<>(flows.stream().map(ApimMcpFlowValidator::copy).toList());
        try {
            List<Flow> sanitized = flowValidationDomainService.validateAndSanitizeHttpV4(ApiType.MCP_PROXY, copies);
            // List.copyOf hands the caller an unmodifiable list of the sanitized flows.
            return new Result(List.copyOf(sanitized), List.of());
        } catch (ValidationDomainException | InvalidDataException e) {
            // On failure the original flows, not the copies, are returned, so any partial
            // sanitizing of the copies is discarded.
            return new Result(flows, List.of(ValidationIssue.severe(message(e))));
        }
    }

    /** Copies the flow with fresh step lists and new steps; step configurations are shared. */
    private static Flow copy(Flow flow) {
        // Only the four step lists are replaced; every other field is taken over by toBuilder.
        return flow
            .toBuilder()
            .request(copySteps(flow.getRequest()))
            .response(copySteps(flow.getResponse()))
            .subscribe(copySteps(flow.getSubscribe()))
            .publish(copySteps(flow.getPublish()))
            .build();
    }

    /**
     * A null phase list stays null instead of becoming empty, so an absent phase remains absent in
     * the copy.
     */
    private static @Nullable List<Step> copySteps(@Nullable List<Step> steps) {
        if (steps == null) {
            return null;
        }
        // Each step is rebuilt field by field and the list wrapped in an ArrayList so the copied
        // list stays modifiable.
        return new ArrayList<>(
            steps
                .stream()
                .map(step ->
                    Step
                        .builder()
                        .name(step.getName())
                        .description(step.getDescription())
                        .enabled(step.isEnabled())
                        .policy(step.getPolicy())
                        .condition(step.getCondition())
                        .messageCondition(step.getMessageCondition())
                        .configuration(step.getConfiguration())
                        .build()
                )
                .toList()
        );
    }

    private static String message(RuntimeException e) {
        // Falls back to the exception's simple class name when the message is null or blank, e.g.
        // an InvalidDataException without text yields "InvalidDataException".
        return e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.getClass().getSimpleName();
    }
}
