/*
 * Returns the detail of one A2A proxy, filling in the primary owner through a separate port when
 * the lookup left it null.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyPrimaryOwnerPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetA2aProxyUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final A2aProxyPrimaryOwnerPort a2aProxyPrimaryOwnerPort;

    public Output execute(Input input) {
        var detail = lookupService.findById(input.executionContext(), input.isAdmin(), input.userId(),
                input.a2aProxyId()).orElseThrow(() -> new A2aProxyNotFoundException(input.a2aProxyId()));

        // An owner that is already present is returned as is, and the port is not called.
        if (detail.primaryOwner() != null) {
            return new Output(detail);
        }

        // The owner search is scoped by the organization id, not the environment id. When the port
        // finds no owner, null is passed to withPrimaryOwner, so the output can still lack an
        // owner.
        var owner = a2aProxyPrimaryOwnerPort.findPrimaryOwner(input.executionContext().getOrganizationId(),
                        detail.id())
                .orElse(null);
        return new Output(detail.withPrimaryOwner(owner));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId) {}

    public record Output(A2aProxyDetail detail) {}
}
