/*
 * Creates an A2A proxy from an envelope JSON string supplied by the caller. Parsing and creation
 * are left entirely to the import domain service, and the created record is returned as the
 * output.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ImportA2aProxyUseCase {

    private final A2aProxyImportDomainService importDomainService;

    public Output execute(Input input) {
        // No admin flag is taken; only the context and the user id go along with the JSON.
        return new Output(importDomainService.importProxy(input.envelopeJson(), input.executionContext(), input.userId()));
    }

    public record Input(ExecutionContext executionContext, String userId, String envelopeJson) {}

    public record Output(A2aProxyGammaRecord created) {}
}
