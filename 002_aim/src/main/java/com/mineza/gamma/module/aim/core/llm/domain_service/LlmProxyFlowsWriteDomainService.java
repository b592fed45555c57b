/*
 * Nothing is written unless the caller can see the proxy; after that check, command parts left
 * null are skipped rather than sent, and the API-level update runs before any plan update.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyFlowsCommand;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Updates the flows and flow execution of an LLM proxy through
 * {@link LlmProxyApimWriterPort}: API-level common flows and flow execution, then the flows
 * of each listed plan.
 */
@DomainService
@AllArgsConstructor
public class LlmProxyFlowsWriteDomainService {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyApimWriterPort apimWriter;

    public void update(ExecutionContext ctx, User user, String apiId, UpdateLlmProxyFlowsCommand command) {
        // findById returns empty both when the proxy is absent and when the caller may not see it,
        // so both cases report not-found.
        if (lookupService.findById(ctx, user, apiId).isEmpty()) {
            throw new LlmProxyNotFoundException(apiId);
        }
        String userId = user.id();
        // A single non-null field triggers the call, which then passes the other field as null.
        if (command.commonFlows() != null || command.flowExecution() != null) {
            apimWriter.updateApiFlows(apiId, command.commonFlows(), command.flowExecution(), ctx, userId);
        }
        if (command.plans() != null) {
            // Plans are written in list order; a failure stops the loop, and earlier writes stay
            // applied.
            for (UpdateLlmProxyFlowsCommand.PlanFlowsUpdate planUpdate : command.plans()) {
                apimWriter.updatePlanFlows(apiId, planUpdate.planId(), planUpdate.flows(), ctx, userId);
            }
        }
    }
}
