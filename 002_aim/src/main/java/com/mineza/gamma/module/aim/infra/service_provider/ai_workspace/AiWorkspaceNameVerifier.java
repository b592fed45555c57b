/*
 * Derives a workspace's context path and LLM-proxy entity id from its name, and checks whether any
 * of those is already in use. Every lookup is scoped to the environment id of the given execution
 * context. The name is checked against API products, the path through APIM's path validation, and
 * the entity id against the LLM-proxy repository. The two derivation methods are pure functions of
 * the name and need no context.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceNameVerifierPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypoints;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.api.domain_service.VerifyApiPathDomainService;
import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.api_product.query_service.ApiProductQueryService;
import io.gravitee.apim.core.validation.Validator;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link AiWorkspaceNameVerifierPort} backed by APIM: the context path is the
 * LLM-proxy entrypoint path, and the "taken" checks look up the API product name
 * and the LLM-proxy entity id within the environment.
 */
@Component
@AllArgsConstructor
public class AiWorkspaceNameVerifier implements AiWorkspaceNameVerifierPort {

    private final ApiProductQueryService apiProductQueryService;
    private final LlmProxyRepository llmProxyRepository;
    private final VerifyApiPathDomainService verifyApiPathDomainService;

    @Override
    public String contextPathFor(String workspaceName) {
        return LlmProxyEntrypoints.forProxyName(workspaceName).contextPath();
    }

    @Override
    public String entityIdFor(String workspaceName) {
        return ProxyEntityId.LLM.fromName(workspaceName);
    }

    @Override
    public Optional<String> findApiProductIdByName(String workspaceName, ExecutionContext ctx) {
        // Only the id of a same-named API product in this environment is returned; empty means the
        // name is free there.
        return apiProductQueryService.findByEnvironmentIdAndName(ctx.getEnvironmentId(), workspaceName).map(ApiProduct::getId);
    }

    @Override
    public Optional<String> contextPathUnavailableReason(String contextPath, ExecutionContext ctx) {
        // Reports the message of the first severe path validation error, if any.
        Validator.Result<VerifyApiPathDomainService.Input> result = verifyApiPathDomainService.validateAndSanitize(
            new VerifyApiPathDomainService.Input(
                ctx.getEnvironmentId(),
                null,
                List.of(Path.builder().path(contextPath).build())
            )
        );
        // Non-severe results are ignored. An absent severe list, or an empty one, yields empty,
        // which callers read as the path being available.
        return result
            .severe()
            .flatMap(errors -> errors.stream().findFirst())
            .map(Validator.Error::getMessage);
    }

    @Override
    public boolean isEntityIdTaken(String entityId, ExecutionContext ctx) {
        // The check is limited to the context's environment, so the same entity id in another
        // environment does not count as taken.
        return llmProxyRepository.existsByEntityId(entityId, ctx.getEnvironmentId());
    }
}
