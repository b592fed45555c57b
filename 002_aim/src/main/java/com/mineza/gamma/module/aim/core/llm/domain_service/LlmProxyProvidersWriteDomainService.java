/*
 * Replaces the provider list of an existing LLM proxy across the Management API draft (through the
 * writer port), the local repository and the credential grant hooks, and can deploy the result.
 * The new list is resolved against the catalog before anything is written. The draft endpoint
 * groups are swapped first, then the repository is updated, then the grant hooks run. When a later
 * step fails, the earlier steps are unwound in reverse, and errors raised while unwinding are
 * attached as suppressed exceptions to the original one. Deleting a proxy also reads its data
 * before removing it.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmCatalogResolverPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@DomainService
@RequiredArgsConstructor
public class LlmProxyProvidersWriteDomainService {

    private final LlmProxyApimWriterPort apimWriter;
    private final LlmProxyRepository llmProxyRepository;
    private final LlmCatalogResolverPort catalogResolver;
    private final LlmProxyCredentialGrants credentialGrants;

    /**
     * DEPLOY_NOW deploys after saving, while DRAFT stops once the repository and grants are
     * updated. The result is the detail returned by the repository, not the proxy passed in.
     */
    public LlmProxyDetail write(
        LlmProxyDetail proxy,
        List<? extends LlmProvider> providers,
        Rollout rollout,
        ExecutionContext ctx,
        String userId
    ) {
        return replaceProviders(proxy, providers, ctx, userId, rollout == Rollout.DEPLOY_NOW);
    }

    private LlmProxyDetail replaceProviders(
        LlmProxyDetail detail,
        List<? extends LlmProvider> providers,
        ExecutionContext ctx,
        String userId,
        boolean deploy
    ) {
        String llmProxyId = detail.id();

        // Resolving the new providers first means an invalid or unknown reference fails before the
        // draft or the repository is touched.
        ResolvedLlmProxyDefinition resolved = catalogResolver.resolve(
            toResolveCommand(detail, providers),
            ctx.getEnvironmentId()
        );
        // The current providers are resolved only to learn whether they still resolve. A null
        // result turns off every rollback below.
        ResolvedLlmProxyDefinition rollbackResolved = rollbackDefinition(detail, ctx);

        // The writer returns a snapshot of the endpoint groups it replaced. That snapshot is the
        // only handle for undoing the draft change.
        var previousGroups = apimWriter.updateLlmProxyProviders(llmProxyId, resolved, ctx, userId);
        // The snapshot is kept only when the old providers resolved. Otherwise restoreDraft
        // receives null and does nothing.
        var rollback = rollbackResolved == null ? null : previousGroups;
        LlmProxyDetail saved;
        try {
            saved = llmProxyRepository.updateProviders(llmProxyId, providers, ctx.getEnvironmentId());
        } catch (RuntimeException e) {
            // The draft already holds the new groups at this point, so a failed save puts the old
            // groups back without redeploying and then rethrows.
            restoreDraft(rollback, false, ctx, userId, e);
            throw e;
        }
        // The grant hook receives the previous list and the new one. It runs for drafts and
        // deploys alike, and before any deploy attempt.
        credentialGrants.afterSave(ctx.getEnvironmentId(), detail.providers(), providers);

        if (deploy) {
            try {
                // Nothing was deployed yet, so a failure here reverts the repository and restores
                // the draft without a redeploy.
                credentialGrants.beforeDeploy(ctx.getEnvironmentId(), llmProxyId);
            } catch (RuntimeException e) {
                if (rollbackResolved != null) {
                    restoreSaved(detail, providers, ctx, e);
                    restoreDraft(rollback, false, ctx, userId, e);
                }
                throw e;
            }
            try {
                apimWriter.deployApi(llmProxyId, ctx, userId);
            } catch (RuntimeException e) {
                if (rollbackResolved != null) {
                    restoreSaved(detail, providers, ctx, e);
                    // The old groups are redeployed. The deploy hook runs for the old providers
                    // only if that redeploy succeeds, so the grants match what is live again.
                    if (restoreDraft(rollback, true, ctx, userId, e)) {
                        credentialGrants.afterDeploy(ctx.getEnvironmentId(), llmProxyId, detail.providers());
                    }
                }
                throw e;
            }
            // This is reached only after a successful deploy, so the deploy hook sees the new
            // providers.
            credentialGrants.afterDeploy(ctx.getEnvironmentId(), llmProxyId, providers);
        }

        return saved;
    }

    // Unwind save + grants as if the replace had never happened. Rollback failures are
    // attached to the origin so the real error stays at the top of the chain.
    private void restoreSaved(
        LlmProxyDetail detail,
        List<? extends LlmProvider> providers,
        ExecutionContext ctx,
        RuntimeException origin
    ) {
        try {
            llmProxyRepository.updateProviders(detail.id(), detail.providers(), ctx.getEnvironmentId());
        } catch (RuntimeException rollbackEx) {
            origin.addSuppressed(rollbackEx);
        }
        // The save hook is called with the lists swapped, new as previous and old as current, to
        // reverse the earlier afterSave call.
        credentialGrants.afterSave(ctx.getEnvironmentId(), providers, detail.providers());
    }

    // Same swallow-and-suppress shape for the Management API draft.
    // Returns whether the restored draft was also redeployed.
    private boolean restoreDraft(
        LlmProxyApimWriterPort.@Nullable EndpointGroupsSnapshot previous,
        boolean deploy,
        ExecutionContext ctx,
        String userId,
        RuntimeException origin
    ) {
        if (previous == null) return false; // no snapshot to restore
        try {
            apimWriter.restoreLlmProxyEndpointGroups(previous, ctx, userId);
            // Without deploy, the restore stops at the draft and reports false.
            if (!deploy) return false;
            apimWriter.deployApi(previous.apiId(), ctx, userId);
            return true;
        } catch (RuntimeException rollbackEx) {
            origin.addSuppressed(rollbackEx);
            return false;
        }
    }

    /**
     * Returns null only for validation and not-found failures. Any other exception from the
     * resolver propagates and aborts the replace before anything is written.
     */
    @Nullable
    private ResolvedLlmProxyDefinition rollbackDefinition(LlmProxyDetail detail, ExecutionContext ctx) {
        try {
            return catalogResolver.resolve(toResolveCommand(detail, detail.providers()), ctx.getEnvironmentId());
        } catch (ValidationDomainException | NotFoundDomainException e) {
            return null;
        }
    }

    public void deleteProxy(String llmProxyId, ExecutionContext ctx, String userId) {
        // The provider list and the deployed set are read before deleting, because both come from
        // the record being removed. A missing record gives empty collections rather than an error.
        List<LlmProvider> providers = llmProxyRepository
            .findById(llmProxyId, ctx.getEnvironmentId())
            .map(LlmProxyDetail::providers)
            .orElse(List.of());
        Set<UUID> deployed = llmProxyRepository.findDeployed(ctx.getEnvironmentId(), llmProxyId).orElse(Set.of());

        // The Management API entry is deleted first, then the local record, then the grants are
        // cleaned up using the values captured above.
        apimWriter.deleteApi(llmProxyId, ctx, userId);
        llmProxyRepository.delete(llmProxyId, ctx.getEnvironmentId());
        credentialGrants.afterDelete(ctx.getEnvironmentId(), providers, deployed);
    }

    private static CreateLlmProxyCommand toResolveCommand(LlmProxyDetail detail, List<? extends LlmProvider> providers) {
        // Builds a create command from the proxy's stored fields. A null API version becomes
        // "1.0", the description is null, and the entrypoints are derived from the proxy name.
        // List.copyOf takes an unmodifiable snapshot and throws on null elements.
        return new ProvidersSnapshotCommand(
            detail.name(),
            detail.apiVersion() == null ? "1.0" : detail.apiVersion(),
            null,
            detail.type(),
            detail.entityIdOrDerived(),
            LlmProxyEntrypoints.forProxyName(detail.name()),
            List.copyOf(providers)
        );
    }

    /**
     * Only DEPLOY_NOW makes write deploy after saving.
     */
    public enum Rollout {
        DEPLOY_NOW,
        DRAFT,
    }

    /**
     * Carries only what the catalog resolver needs. Plans are always empty and deploy is always
     * false, so the command never asks for plans or a rollout.
     */
    private record ProvidersSnapshotCommand(
        String name,
        String version,
        @Nullable String description,
        LlmType type,
        String entityId,
        LlmEntrypointConfig entrypointConfig,
        List<? extends LlmProvider> providers
    ) implements CreateLlmProxyCommand {
        /** Only used to resolve the providers; carries no plans. */
        @Override
        public List<? extends CreateLlmProxyPlanCommand> plans() {
            return List.of();
        }

        @Override
        public boolean deploy() {
            return false;
        }
    }
}
