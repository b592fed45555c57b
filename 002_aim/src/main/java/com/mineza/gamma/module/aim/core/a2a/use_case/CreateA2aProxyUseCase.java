/*
 * Creates an A2A proxy from a command and returns the stored result as read back through the
 * lookup service. Validation runs first. The write domain service then creates the record, stamped
 * with the injected clock's current instant. Finally findById reloads the full detail using the
 * new record's id.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aPlanSecurityValidator;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.exception.InvalidA2aProxyRequestException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateA2aProxyUseCase {

    private final A2aProxyWriteDomainService a2aProxyWriteDomainService;
    private final A2aProxyLookupDomainService lookupService;
    /**
     * Supplies the creation instant passed to the write domain service.
     */
    private final Clock clock;

    public Output execute(Input input) {
        var command = input.command();
        validate(command);
        var ctx = input.executionContext();
        var gammaRecord = a2aProxyWriteDomainService.create(command, ctx, input.userId(), clock.instant());
        // The admin flag is passed as true, so the caller's visibility does not affect the
        // read-back of the proxy just created. If the read still returns nothing,
        // A2aProxyNotFoundException is raised with the new id.
        var detail = lookupService.findById(ctx, true, input.userId(), gammaRecord.id())
                .orElseThrow(() -> new A2aProxyNotFoundException(gammaRecord.id()));
        return new Output(detail);
    }

    private void validate(CreateA2aProxyCommand command) {
        // A null plan list and an empty plan list both fail here, before the security validator
        // sees the plans or the identity provider.
        if (command.plans() == null || command.plans().isEmpty()) {
            throw new InvalidA2aProxyRequestException("At least one plan is required.");
        }
        A2aPlanSecurityValidator.validatePlans(command.plans(), command.identityProvider());
    }

    public record Input(ExecutionContext executionContext, String userId, CreateA2aProxyCommand command) {}

    public record Output(A2aProxyDetail detail) {}
}
