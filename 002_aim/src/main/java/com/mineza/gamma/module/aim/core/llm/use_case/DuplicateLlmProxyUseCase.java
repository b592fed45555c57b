/*
 * Duplicates an existing LLM proxy. The source is looked up by id for the calling user, and a
 * missing source ends in LlmProxyNotFoundException. Its providers then go through the
 * managed-provider access check, and the source id is passed to the adoption service. Last, the
 * duplicate service builds the copy from the source detail and the DuplicateDeployableCommand. The
 * steps run in that order, so an exception in an earlier step skips every later call.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyDuplicateDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderAccessDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DuplicateLlmProxyUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyAdoptionDomainService adoptionService;
    private final LlmProxyDuplicateDomainService duplicateService;
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;

    public Output execute(Input input) {
        LlmProxyDetail source = lookupService
            .findById(input.executionContext(), input.user(), input.sourceApiId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.sourceApiId()));
        // The check uses the providers of the stored source, not anything in the command, with an
        // empty second list. It runs before adoption, so a throw here means ensureAdopted is never
        // called.
        managedProviderAccess.requireVisible(
            source.providers(),
            List.of(),
            input.executionContext().getEnvironmentId(),
            input.user()
        );
        adoptionService.ensureAdopted(input.sourceApiId(), input.executionContext(), input.user().id());
        // The source detail loaded above is passed in, rather than the id alone.
        LlmProxyDetail duplicated = duplicateService.duplicate(
            source,
            input.command(),
            input.executionContext(),
            input.user().id()
        );
        return new Output(duplicated);
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String sourceApiId,
        DuplicateDeployableCommand command
    ) {}

    public record Output(LlmProxyDetail detail) {}
}
