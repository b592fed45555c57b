package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanSecurityValidation;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmCatalogResolverPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@DomainService
@RequiredArgsConstructor
public class LlmProxyWriteDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyWriteDomainService.class);

    private final LlmProxyApimWriterPort apimWriter;
    private final LlmProxyPlanWriteDomainService planWriter;
    private final LlmProxyRepository llmProxyRepository;
    private final LlmCatalogResolverPort catalogResolver;
    private final LlmProxyCredentialGrants credentialGrants;

    public LlmProxyDetail create(CreateLlmProxyCommand command, ExecutionContext ctx, String userId) {
        // All plan security is checked before anything is written, so a rejection here has nothing
        // to undo.
        command.plans().forEach(p -> PlanSecurityValidation.validateOnCreate(p.security()));
        LlmProxyCreateValidationDomainService.requireIdentity(command);

        // Resolve catalog references before the API is written.
        ResolvedLlmProxyDefinition resolvedDefinition = catalogResolver.resolve(command, ctx.getEnvironmentId());
        LlmProxyApimWriterPort.CreatedApi created = apimWriter.createLlmProxyApi(resolvedDefinition, ctx, userId);
        // the draft is staged from here on — any failure until the deploy has to unwind it
        try {
            planWriter.createAndPublishAll(created.apiId(), command.plans(), ctx, userId);
            apimWriter.setVisibilityPublic(created.apiId(), ctx, userId);
        } catch (RuntimeException e) {
            // Only the APIM API exists at this point; deleting it removes the plans created under
            // it.
            rollback(created.apiId(), ctx, userId, e);
            throw e;
        }
        LlmProxyDetail saved;
        try {
            saved = llmProxyRepository.save(
                created.apiId(),
                command,
                ctx.getEnvironmentId(),
                ctx.getOrganizationId(),
                userId
            );
        } catch (RuntimeException e) {
            // The repository save failed, so the APIM API is removed to avoid an orphan.
            rollback(created.apiId(), ctx, userId, e);
            throw e;
        }
        // a new proxy referenced no providers before this create
        credentialGrants.afterSave(ctx.getEnvironmentId(), List.of(), command.providers());
        if (command.deploy()) {
            // the proxy is already persisted; a failed first start is only logged
            try {
                // beforeStart returns providers only when grants apply to this first start. Those
                // grants are confirmed only after startApi succeeds.
                var firstStarted = credentialGrants.beforeStart(ctx.getEnvironmentId(), created.apiId());
                apimWriter.startApi(created.apiId(), ctx, userId);
                firstStarted.ifPresent(providers ->
                    credentialGrants.afterDeploy(ctx.getEnvironmentId(), created.apiId(), providers)
                );
            } catch (RuntimeException e) {
                // The saved detail is still returned, and the afterSave grants are kept.
                log.warn("[AIM] LLM proxy {} was created but not started. Reason: {}", created.apiId(), e.getMessage());
            }
        }
        return saved;
    }

    // Unwind a partially written create: compensate the APIM draft, best-effort. A failed cleanup
    // is attached to the origin (surfaces in its stack trace) rather than masking the real error.
    private void rollback(String apiId, ExecutionContext ctx, String userId, RuntimeException origin) {
        try {
            apimWriter.deleteApi(apiId, ctx, userId);
        } catch (RuntimeException rollbackEx) {
            origin.addSuppressed(rollbackEx);
        }
    }
}
