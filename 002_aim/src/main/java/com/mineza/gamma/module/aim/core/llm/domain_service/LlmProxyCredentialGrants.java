package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;
import com.mineza.gamma.module.aim.core.llm.exception.CredentialGatewaySyncOffException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

/**
 * Keeps the gateway grants of credentials aligned with the managed providers each LLM proxy
 * attaches: every hook resyncs the grants of the credentials involved.
 *
 * <p>The resyncs after a save, deploy or delete are best-effort — a failed sync is logged
 * and left to the gateway sync rather than failing the change.
 *
 * <p>A deploy is refused when the credential gateway sync is off and one of the proxy's
 * managed providers has a credential.
 */
@DomainService
@RequiredArgsConstructor
public class LlmProxyCredentialGrants {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyCredentialGrants.class);

    private final ProviderRepository providerRepository;
    private final LlmProxyRepository llmProxyRepository;
    private final CredentialGrants credentialGrants;
    private final AuthProfileGatewayPort credentialGateway;

    public void afterSave(String environmentId, List<? extends LlmProvider> before, List<? extends LlmProvider> after) {
        // The credentials of both sides are resynced, so a credential that is no longer attached
        // is also re-evaluated. The set removes duplicates.
        var credentialIds = credentialIdsOf(environmentId, before);
        credentialIds.addAll(credentialIdsOf(environmentId, after));
        // Nothing to resync when neither side has a managed provider with a credential.
        if (credentialIds.isEmpty()) {
            return;
        }
        try {
            credentialGrants.resync(environmentId, credentialIds);
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] Could not update the gateway grants of credentials {}; the gateway sync will. Reason: {}",
                credentialIds,
                e.getMessage()
            );
        }
    }

    /**
     * Checks the credential sync and resyncs the grants of the stored proxy's credentials
     * before a deploy. Returns the stored providers, or empty when the proxy is not stored.
     */
    public Optional<List<LlmProvider>> beforeDeploy(String environmentId, String apiId) {
        // Unlike the after-hooks, failures here propagate and abort the deploy.
        var providers = llmProxyRepository.findById(apiId, environmentId).map(LlmProxyDetail::providers);
        // The sync check runs before the resync, so a refused deploy changes no grants.
        providers.ifPresent(saved -> requireCredentialSync(environmentId, saved));
        providers
            .map(saved -> credentialIdsOf(environmentId, saved))
            .filter(credentialIds -> !credentialIds.isEmpty())
            .ifPresent(credentialIds -> credentialGrants.resync(environmentId, credentialIds));
        // An empty result means the proxy is not stored, and the caller then records nothing after
        // going live.
        return providers;
    }

    /**
     * Before a start: a proxy with no recorded deployed version is handled as a deploy.
     * Otherwise the start is a restart — the grants are updated best-effort and nothing is
     * returned, so nothing is recorded after it. When the deployed version cannot be read,
     * the start is handled as a restart.
     */
    public Optional<List<LlmProvider>> beforeStart(String environmentId, String apiId) {
        boolean firstStart;
        try {
            firstStart = llmProxyRepository.findDeployed(environmentId, apiId).isEmpty();
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] Could not read the deployed version of LLM proxy {} before starting it; starting it as a restart. Reason: {}",
                apiId,
                e.getMessage()
            );
            // A read failure never blocks the start.
            firstStart = false;
        }
        if (firstStart) {
            // On a first start, a refused credential sync or a failed resync propagates.
            return beforeDeploy(environmentId, apiId);
        }
        try {
            // On a restart, every failure is only logged, including a refused credential sync.
            beforeDeploy(environmentId, apiId);
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] Could not update the gateway grants of LLM proxy {} before restarting it; the gateway sync will. Reason: {}",
                apiId,
                e.getMessage()
            );
        }
        // Empty, so the after-going-live hook records nothing on a restart.
        return Optional.empty();
    }

    /**
     * Records the deployed providers and resyncs the credentials of both the previously and
     * the newly deployed providers. Best-effort like {@link #afterSave}.
     */
    public void afterDeploy(String environmentId, String apiId, List<? extends LlmProvider> nowDeployed) {
        try {
            // Returns the previously deployed provider ids. Their credentials are resynced too, so
            // grants dropped by this deploy are revoked.
            var previouslyDeployed = llmProxyRepository.recordDeployed(environmentId, apiId, nowDeployed);
            var credentialIds = credentialIdsOfProviderIds(environmentId, previouslyDeployed);
            credentialIds.addAll(credentialIdsOf(environmentId, nowDeployed));
            if (!credentialIds.isEmpty()) {
                credentialGrants.resync(environmentId, credentialIds);
            }
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] Could not record the deployed version of LLM proxy {} or update its credential grants; the gateway sync will. Reason: {}",
                apiId,
                e.getMessage()
            );
        }
    }

    /**
     * Resyncs the credentials of a deleted proxy's saved providers and of its deployed
     * providers. Best-effort like {@link #afterSave}.
     */
    public void afterDelete(String environmentId, List<? extends LlmProvider> saved, Set<UUID> deployedProviderIds) {
        // The saved and deployed providers may differ, so both sets are resynced.
        var credentialIds = credentialIdsOf(environmentId, saved);
        credentialIds.addAll(credentialIdsOfProviderIds(environmentId, deployedProviderIds));
        if (credentialIds.isEmpty()) {
            return;
        }
        try {
            credentialGrants.resync(environmentId, credentialIds);
        } catch (RuntimeException e) {
            log.warn(
                "[AIM] Could not update the gateway grants of credentials {}; the gateway sync will. Reason: {}",
                credentialIds,
                e.getMessage()
            );
        }
    }

    private void requireCredentialSync(String environmentId, List<? extends LlmProvider> providers) {
        if (credentialGateway.enabled()) {
            return;
        }
        // With the credential gateway sync off, refuse the first managed provider that has a credential.
        providerIdsOf(providers)
            .stream()
            .map(providerId -> providerRepository.findById(environmentId, providerId))
            .flatMap(Optional::stream)
            .filter(Provider::hasCredential)
            .findFirst()
            .ifPresent(provider -> {
                // The unchecked exception escapes the lambda and aborts the caller.
                throw new CredentialGatewaySyncOffException(provider.name());
            });
    }

    /**
     * Only managed providers count. Inline and catalog providers contribute no credentials.
     */
    private Set<UUID> credentialIdsOf(String environmentId, List<? extends LlmProvider> providers) {
        return credentialIdsOfProviderIds(environmentId, providerIdsOf(providers));
    }

    private Set<UUID> credentialIdsOfProviderIds(String environmentId, Set<UUID> providerIds) {
        // The returned set is mutable because callers addAll into it. An immutable set would break
        // them.
        var credentialIds = new LinkedHashSet<UUID>();
        providerIds
            .stream()
            .map(providerId -> providerRepository.findById(environmentId, providerId))
            .flatMap(Optional::stream)
            .map(Provider::authProfileId)
            .filter(Objects::nonNull)
            .forEach(credentialIds::add);
        return credentialIds;
    }

    private static Set<UUID> providerIdsOf(List<? extends LlmProvider> providers) {
        // Duplicate provider ids collapse, and the order of first appearance is kept.
        var providerIds = new LinkedHashSet<UUID>();
        providers
            .stream()
            .filter(LlmProvider.Managed.class::isInstance)
            .map(provider -> ((LlmProvider.Managed) provider).providerId())
            .forEach(providerIds::add);
        return providerIds;
    }
}
