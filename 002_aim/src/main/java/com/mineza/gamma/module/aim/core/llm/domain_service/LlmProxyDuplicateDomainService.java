/*
 * Duplicates an LLM proxy in APIM and in storage. After it checks that the source is stored, the
 * APIM duplicator copies the API with the requested context path, version and filtered fields. The
 * repository then stores a copy under the new API id with a fresh entity id. A runtime failure
 * while storing deletes the duplicated APIM API and rethrows. The copy's providers then get a
 * best-effort credential-grant resync.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DuplicatedApi;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;
import com.mineza.gamma.module.aim.core.shared.DuplicateEntityIds;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Orchestrates an LLM proxy duplication: the APIM API is duplicated first, then the stored
 * proxy; when storing the copy fails, the duplicated APIM API is deleted again.
 */
@DomainService
@RequiredArgsConstructor
public class LlmProxyDuplicateDomainService {

    private final DeployableApimDuplicatorPort duplicator;
    private final LlmProxyApimWriterPort apimWriter;
    private final LlmProxyRepository llmProxyRepository;
    private final LlmProxyCredentialGrants credentialGrants;

    public LlmProxyDetail duplicate(LlmProxyDetail source, DuplicateDeployableCommand command, ExecutionContext ctx, String userId) {
        var environmentId = ctx.getEnvironmentId();
        // The stored-source check runs before any APIM write, so a proxy known only to APIM fails
        // with LlmProxyNotFoundException and nothing is duplicated.
        if (llmProxyRepository.findById(source.id(), environmentId).isEmpty()) {
            throw new LlmProxyNotFoundException(source.id());
        }
        var duplicated = duplicator.duplicate(
            source.id(),
            command.contextPath(),
            command.version(),
            command.filteredFields().stream().map(Enum::name).toList(),
            ctx
        );
        var copy = storeCopy(source, command, duplicated, ctx, userId);
        // An empty before-list makes every provider of the copy count as newly added for the grant
        // resync.
        credentialGrants.afterSave(environmentId, List.of(), copy.providers());
        return copy;
    }

    private LlmProxyDetail storeCopy(
        LlmProxyDetail source,
        DuplicateDeployableCommand command,
        DuplicatedApi duplicated,
        ExecutionContext ctx,
        String userId
    ) {
        var environmentId = ctx.getEnvironmentId();
        // The catch wraps the whole retry loop, so the APIM API is deleted once: either after the
        // fifth collision or on the first failure that is not a collision.
        try {
            // The attempts contend on one environment's entity-id uniqueness: a collision
            // re-resolves the identity and retries (bounded against a runaway loop).
            for (int attempt = 1; ; attempt++) {
                try {
                    // Each attempt resolves the entity id again, so an id taken since the last
                    // attempt is skipped.
                    return llmProxyRepository.duplicate(
                        source.id(),
                        duplicated.apiId(),
                        nextAvailableEntityId(source, environmentId),
                        duplicated.contextPath(),
                        command.version(),
                        environmentId,
                        ctx.getOrganizationId(),
                        userId
                    );
                } catch (LlmProxyAlreadyExistsException collision) {
                    if (attempt >= 5) {
                        throw collision;
                    }
                }
            }
        } catch (RuntimeException e) {
            rollback(duplicated.apiId(), ctx, userId, e);
            throw e;
        }
    }

    /** The next entity id derived from the source's that is not yet stored in the environment. */
    private String nextAvailableEntityId(LlmProxyDetail source, String environmentId) {
        var base = source.entityIdOrDerived();
        // The existence check and the later save are separate calls, so a candidate can still be
        // taken in between; the collision retry handles that race.
        return DuplicateEntityIds.nextAvailable(base, candidate -> llmProxyRepository.existsByEntityId(candidate, environmentId));
    }

    private void rollback(String apiId, ExecutionContext ctx, String userId, RuntimeException origin) {
        try {
            apimWriter.deleteApi(apiId, ctx, userId);
        } catch (RuntimeException rollbackEx) {
            // The delete failure is attached instead of thrown, so the caller still sees the
            // storing failure as the main exception.
            origin.addSuppressed(rollbackEx);
        }
    }
}
