/*
 * Copies an existing A2A proxy, identified by its source API id, into a new one described by the
 * DuplicateDeployableCommand. It returns the record produced by the duplicate domain service.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyDuplicateDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DuplicateA2aProxyUseCase {

    private final A2aProxyDuplicateDomainService duplicateDomainService;
    private final ApimA2aProxyRepository apimSource;

    public Output execute(Input input) {
        // Rejects an unknown source before any write.
        if (apimSource.findById(input.sourceApiId(), input.executionContext().getEnvironmentId()).isEmpty()) {
            throw new A2aProxyNotFoundException(input.sourceApiId());
        }
        return new Output(duplicateDomainService.duplicate(input.sourceApiId(), input.command(),
                input.executionContext(), input.userId()));
    }

    public record Input(ExecutionContext executionContext, String userId, String sourceApiId,
                        DuplicateDeployableCommand command) {}

    public record Output(A2aProxyGammaRecord duplicated) {}
}
