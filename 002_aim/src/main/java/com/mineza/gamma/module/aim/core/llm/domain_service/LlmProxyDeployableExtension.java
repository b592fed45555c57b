/*
 * Supplies the LLM hooks of a deployable kind. Before a deploy or start it repoints promoted
 * proxies and runs the credential-grant checks, then hands back a callback that records the
 * deployed providers once the API is live. The callback acts only when the before-step returned
 * providers, so a restart records nothing. A rollback resyncs through the rollback service, and
 * promotion requirements map required provider slugs to PROVIDER requirements.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtension;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionRequirement;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * The LLM flavour of the deploy/start/rollback preparation: the promoted-proxy repoint and
 * grant resync before going live, the gateway resync after a rollback, and the providers a
 * promotion requires.
 */
@DomainService
@RequiredArgsConstructor
public class LlmProxyDeployableExtension implements DeployableKindExtension {

    private final LlmProxyCredentialGrants credentialGrants;
    private final PromotedLlmProxyDomainService promotedProxies;
    private final LlmProxyRollbackDomainService rollback;

    @Override
    public DeployableKind kind() {
        return DeployableKind.LLM;
    }

    @Override
    public AfterGoingLive beforeDeploy(String apiId, ExecutionContext executionContext, String userId) {
        // Repointing comes first, so if the grant check then throws, the repoint has already run.
        promotedProxies.repointBeforeGoingLive(apiId, executionContext, userId);
        var environmentId = executionContext.getEnvironmentId();
        var granted = credentialGrants.beforeDeploy(environmentId, apiId);
        // The providers are captured now and recorded only when the returned callback runs; an
        // empty result, meaning the proxy is not stored, makes the callback a no-op.
        return () -> granted.ifPresent(providers -> credentialGrants.afterDeploy(environmentId, apiId, providers));
    }

    @Override
    public AfterGoingLive beforeStart(String apiId, ExecutionContext executionContext, String userId) {
        promotedProxies.repointBeforeGoingLive(apiId, executionContext, userId);
        var environmentId = executionContext.getEnvironmentId();
        var firstStarted = credentialGrants.beforeStart(environmentId, apiId);
        // beforeStart returns empty for a restart, so only a first start records deployed
        // providers here.
        return () -> firstStarted.ifPresent(providers -> credentialGrants.afterDeploy(environmentId, apiId, providers));
    }

    @Override
    public void afterRollback(String apiId, ExecutionContext executionContext) {
        rollback.resync(apiId, executionContext.getEnvironmentId());
    }

    @Override
    public List<PromotionRequirement> promotionRequirements(String apiId, String environmentId) {
        return promotedProxies
            .requiredProviderSlugs(apiId, environmentId)
            .stream()
            .map(slug -> new PromotionRequirement(PromotionRequirement.Type.PROVIDER, slug))
            .toList();
    }
}
