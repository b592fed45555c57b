/*
 * Applies a caller-supplied envelope to an existing A2A Proxy and returns the Gamma record
 * produced by the update domain service. A visibility check on apiId for the given user and admin
 * flag must pass first. Otherwise the call stops with a not-found error and the update is never
 * attempted.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Updates an existing A2A Proxy from a provided envelope. Visibility-gated
 * then delegated to {@link A2aProxyImportUpdateDomainService}.
 */
@UseCase
@AllArgsConstructor
public class UpdateA2aProxyFromImportUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final A2aProxyImportUpdateDomainService updateDomainService;

    public Output execute(Input input) {
        if (
            !lookupService.isVisible(
                input.executionContext(),
                input.isAdmin(),
                input.userId(),
                input.apiId()
            )
        ) {
            // Hidden proxies are reported as not found, the same as missing ones.
            throw new A2aProxyNotFoundException(input.apiId());
        }
        var updated = updateDomainService.updateFromImport(
            input.apiId(),
            input.envelopeJson(),
            input.executionContext(),
            input.userId()
        );
        return new Output(updated);
    }

    /**
     * isAdmin is consumed only by the visibility check; updateFromImport gets the user id but not
     * the flag.
     */
    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String apiId, String envelopeJson) {}

    public record Output(A2aProxyGammaRecord updated) {}
}
