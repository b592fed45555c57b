/*
 * Deletes an A2A proxy after loading it through the lookup service, which takes the caller's admin
 * flag and user id. A proxy the lookup does not return raises A2aProxyNotFoundException, and
 * nothing is deleted.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyDeleteDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteA2aProxyUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final A2aProxyDeleteDomainService deleteDomainService;

    public Output execute(Input input) {
        var detail = lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(),
                input.a2aProxyId()).orElseThrow(() -> new A2aProxyNotFoundException(input.a2aProxyId()));
        // The delete service needs the proxy's current status, which is why the lookup runs before
        // the delete. The output carries no data.
        deleteDomainService.delete(input.a2aProxyId(), detail.status(), input.executionContext(),
                input.userId());
        return new Output();
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId) {}

    public record Output() {}
}
