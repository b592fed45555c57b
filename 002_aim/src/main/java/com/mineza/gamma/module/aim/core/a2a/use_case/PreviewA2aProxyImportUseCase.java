/*
 * Builds an A2A Proxy import preview from JSON passed directly by the caller, following the same
 * flow as the URL variant without the download step. When an update target is present, the
 * caller's visibility of target.apiId() is checked first. The envelope is previewed against that
 * proxy only if the check passes.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyImportPreview;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateImportTarget;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Unified, JSON-body preview of an A2A Proxy import. Two branches by {@code updateOf}:
 *
 * <ul>
 *   <li>{@code updateOf != null} → delegated to the update domain service.</li>
 *   <li>{@code updateOf == null} → delegated to the import domain service.</li>
 * </ul>
 */
@UseCase
@RequiredArgsConstructor
public class PreviewA2aProxyImportUseCase {

    private final A2aProxyImportDomainService importDomainService;
    private final A2aProxyImportUpdateDomainService updateDomainService;
    private final A2aProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        UpdateImportTarget target = input.updateOf();
        if (target == null) {
            return new Output(importDomainService.preview(input.envelopeJson()));
        }
        // The admin flag and user id come from the target rather than from the execution context,
        // so the check reflects whatever identity the target carries.
        if (!lookupService.isVisible(
            input.executionContext(),
            target.isAdmin(),
            target.userId(),
            target.apiId()
        )) {
            // This is the same exception as for a missing proxy, so failing visibility does not
            // reveal that the proxy exists.
            throw new A2aProxyNotFoundException(target.apiId());
        }
        return new Output(updateDomainService.preview(target.apiId(), input.envelopeJson(), input.executionContext()));
    }

    /**
     * envelopeJson is handed unchanged to whichever domain service the branch selects.
     */
    public record Input(ExecutionContext executionContext, String envelopeJson, @Nullable UpdateImportTarget updateOf) {}

    public record Output(A2aProxyImportPreview preview) {}
}
