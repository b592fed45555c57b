/*
 * Lists the plans of one A2A proxy. The lookup service returns an Optional list. An empty
 * Optional, meaning the proxy was not found for this caller, becomes A2aProxyNotFoundException.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListA2aProxyPlansUseCase {

    private final A2aProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        // A list that is present but empty is returned as is, so "no plans" and "proxy not found"
        // stay distinct outcomes for the caller.
        var plans = lookupService.findPlans(input.executionContext(), input.isAdmin(), input.userId(),
                        input.a2aProxyId())
                .orElseThrow(() -> new A2aProxyNotFoundException(input.a2aProxyId()));
        return new Output(plans);
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId) {}

    public record Output(List<A2aProxyPlan> plans) {}
}
