/*
 * Three entry points each pick a set of proxies, a function that resolves managed providers to
 * their current inventory entry, and a deploy policy, and all of them funnel into one rewrite loop
 * that returns a ProviderPropagation. A provider change sees the changed provider under its
 * deployed slug, a model change narrows the proxies to those serving the named models, and a
 * catalog model change always drafts. The class also answers whether a slug is already routed by
 * another provider in a proxy, and delegates provider usability checks to the resolution domain
 * service.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProviderRoutingName;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyDeployedStateDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyProvidersWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderResolutionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedProviderRoutingNames;
import com.mineza.gamma.module.aim.core.llm.exception.CredentialGatewaySyncOffException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.model.port.service_provider.CatalogModelChangePropagationPort;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderChangePropagationPort;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Carries a change to a managed provider, or to a catalog model, out to the LLM Proxies that
 * consume it. Each proxy's deployed state is reconciled and its provider list rewritten: a
 * provider change redeploys a proxy that is currently deployed, anything else is written as a
 * draft. A proxy that cannot be rewritten is logged and reported, and does not fail the change.
 */
@Component
@RequiredArgsConstructor
public class LlmProxyChangePropagation implements ProviderChangePropagationPort, CatalogModelChangePropagationPort {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyChangePropagation.class);

    private final LlmProxyRepository llmProxyRepository;
    private final LlmProxyDeployedStateDomainService deployedState;
    private final LlmProxyProvidersWriteDomainService providersWrite;
    private final ApimDeployablePort apimDeployable;
    private final ManagedProviderRoutingNames managedRoutingNames;

    /**
     * Every proxy that references the provider is rewritten, with the inventory showing that
     * provider under deployedSlug; a null deployedSlug leaves the inventory unchanged.
     */
    @Override
    public ProviderPropagation propagate(String organizationId, String environmentId, UUID providerId, String deployedSlug, String userId) {
        var proxies = llmProxyRepository.findByProviderId(providerId, environmentId);
        return rewrite(
            organizationId,
            environmentId,
            userId,
            proxies,
            deployedUnder(environmentId, providerId, deployedSlug),
            DeployPolicy.AUTO_WHEN_IN_SYNC,
            "provider " + providerId
        );
    }

    @Override
    public ProviderPropagation propagateModels(
        String organizationId,
        String environmentId,
        UUID providerId,
        Set<String> modelNames,
        String userId
    ) {
        // Only the proxies serving one of the given model names from this provider are rewritten.
        var proxies = llmProxyRepository
            .findByProviderId(providerId, environmentId)
            .stream()
            .filter(proxy -> servesAny(proxy, providerId, modelNames))
            .toList();
        // No deployed slug is passed here, so the plain environment inventory is used.
        return rewrite(
            organizationId,
            environmentId,
            userId,
            proxies,
            deployedUnder(environmentId, providerId, null),
            DeployPolicy.AUTO_WHEN_IN_SYNC,
            "provider " + providerId
        );
    }

    @Override
    public ProviderPropagation propagateCatalogModel(String organizationId, String environmentId, UUID catalogModelId, String userId) {
        // Catalog model changes never redeploy, whatever each proxy's deployment state is.
        var proxies = llmProxyRepository.findByCatalogModelId(catalogModelId, environmentId);
        return rewrite(
            organizationId,
            environmentId,
            userId,
            proxies,
            managedRoutingNames.inventoryIn(environmentId),
            DeployPolicy.ALWAYS_DRAFT,
            "registry model " + catalogModelId
        );
    }

    /**
     * Wraps the environment inventory so that only the changed provider is renamed. For example,
     * with provider X and slug "openai-prod", a managed entry resolving to X returns a copy with
     * slug "openai-prod", entries resolving to other providers are unchanged, and null stays null.
     */
    private Function<LlmProvider.Managed, @Nullable Provider> deployedUnder(
        String environmentId,
        UUID providerId,
        @Nullable String deployedSlug
    ) {
        Function<LlmProvider.Managed, Provider> inventory = managedRoutingNames.inventoryIn(environmentId);
        if (deployedSlug == null) {
            return inventory;
        }
        // The changed provider is read under its deployed slug.
        return managed -> {
            Provider provider = inventory.apply(managed);
            return provider != null && provider.id().equals(providerId) ? provider.withSlug(deployedSlug) : provider;
        };
    }

    private ProviderPropagation rewrite(
        String organizationId,
        String environmentId,
        String userId,
        List<LlmProxyDetail> proxies,
        Function<LlmProvider.Managed, @Nullable Provider> deployedInventory,
        DeployPolicy policy,
        String changeLabel
    ) {
        // Each proxy ends up in exactly one outcome: redeployed (not listed), draftOnly,
        // credentialSyncOff or failed. The lists carry proxy names, while the log lines use proxy
        // ids.
        var ctx = new ExecutionContext(organizationId, environmentId);
        var draftOnly = new ArrayList<String>();
        var failed = new ArrayList<String>();
        var credentialSyncOff = new ArrayList<String>();
        for (LlmProxyDetail proxy : proxies) {
            try {
                // The deployed state is reconciled first, and the reconciled proxy is written with
                // its own providers, so the write reflects the resolved inventory rather than the
                // stale repository copy.
                LlmProxyDetail current = deployedState.reconcile(proxy, environmentId, deployedInventory);
                // The deployment state is looked up by the original proxy's id; an exception from
                // that lookup puts the proxy in the failed list.
                if (redeploysNow(policy, proxy, ctx, userId)) {
                    providersWrite.write(
                        current,
                        current.providers(),
                        LlmProxyProvidersWriteDomainService.Rollout.DEPLOY_NOW,
                        ctx,
                        userId
                    );
                } else {
                    providersWrite.write(current, current.providers(), LlmProxyProvidersWriteDomainService.Rollout.DRAFT, ctx, userId);
                    // The name is recorded only after the draft write succeeds, so a proxy whose
                    // write throws is listed as failed, not as draft.
                    draftOnly.add(current.name());
                }
            } catch (CredentialGatewaySyncOffException e) {
                // Caught ahead of the general handler so that credential sync problems get their
                // own list instead of being counted as failures.
                log.warn("[AIM] Could not carry the change ({}) to LLM proxy {}: {}", changeLabel, proxy.id(), e.getMessage());
                credentialSyncOff.add(proxy.name());
            } catch (RuntimeException e) {
                // Best effort: a failing proxy is reported and the others are still processed.
                log.warn("[AIM] Could not carry the change ({}) to LLM proxy {}: {}", changeLabel, proxy.id(), e.getMessage());
                failed.add(proxy.name());
            }
        }
        return new ProviderPropagation(draftOnly, failed, credentialSyncOff);
    }

    /**
     * Under AUTO_WHEN_IN_SYNC, each proxy's deployment state is queried and only DEPLOYED returns
     * true; ALWAYS_DRAFT never asks.
     */
    private boolean redeploysNow(DeployPolicy policy, LlmProxyDetail proxy, ExecutionContext ctx, String userId) {
        return switch (policy) {
            case AUTO_WHEN_IN_SYNC -> apimDeployable.getGeneral(proxy.id(), ctx, userId).deploymentState() ==
            DeployableGeneral.DeploymentState.DEPLOYED;
            case ALWAYS_DRAFT -> false;
        };
    }

    @Override
    public List<String> proxiesRoutingAnotherProviderAs(String environmentId, UUID providerId, String slug) {
        // Names of the proxies where a provider other than the given one already routes under the slug.
        Function<LlmProvider.Managed, String> managedNames = managedRoutingNames.forEnvironment(environmentId);
        // Only proxies that already use the given provider are scanned, and that provider's own
        // managed entries are skipped. Every other entry is mapped to its routing name and
        // compared to the slug, case-sensitively. For example, a proxy with a catalog entry routed
        // as "openai" is listed for slug "openai", but not for "OpenAI".
        return llmProxyRepository
            .findByProviderId(providerId, environmentId)
            .stream()
            .filter(proxy ->
                proxy
                    .providers()
                    .stream()
                    .filter(provider -> !(provider instanceof LlmProvider.Managed managed && managed.providerId().equals(providerId)))
                    .map(provider ->
                        switch (provider) {
                            case LlmProvider.Inline inline -> LlmProviderRoutingName.of(inline);
                            case LlmProvider.Catalog catalog -> LlmProviderRoutingName.of(catalog);
                            case LlmProvider.Managed managed -> managedNames.apply(managed);
                        }
                    )
                    .anyMatch(slug::equals)
            )
            .map(LlmProxyDetail::name)
            .toList();
    }

    // Whether the proxy serves any of the given model names from the provider, ignoring case.
    private static boolean servesAny(LlmProxyDetail proxy, UUID providerId, Set<String> modelNames) {
        // Only managed entries for this provider count; inline and catalog entries are ignored,
        // and an empty name set never matches.
        return proxy
            .providers()
            .stream()
            .filter(LlmProvider.Managed.class::isInstance)
            .map(LlmProvider.Managed.class::cast)
            .filter(managed -> managed.providerId().equals(providerId))
            .flatMap(managed -> managed.models().stream())
            .anyMatch(model -> modelNames.stream().anyMatch(name -> name.equalsIgnoreCase(model.name())));
    }

    @Override
    public Optional<String> unusableReason(Provider candidate) {
        // Delegates to the static check in the resolution domain service, so usability is judged
        // the same way as during provider resolution.
        return ManagedLlmProviderResolutionDomainService.unusableReason(candidate);
    }

    // Whether a change may redeploy a deployed proxy or always writes a draft.
    private enum DeployPolicy {
        AUTO_WHEN_IN_SYNC,
        ALWAYS_DRAFT,
    }
}
