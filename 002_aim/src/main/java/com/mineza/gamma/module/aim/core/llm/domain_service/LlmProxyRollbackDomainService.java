/*
 * Re-synchronises the locally stored LLM proxy with the copy held in the Management API. The
 * stored provider settings are merged with the deployed ones, and the record is overwritten
 * through the import path. The entity id is refreshed when it changed, and the credential grant
 * hook is told about the provider change.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.AdoptableLlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@DomainService
@RequiredArgsConstructor
public class LlmProxyRollbackDomainService {

    private final LlmProxyRepository llmProxyRepository;
    private final ApimLlmProxyRepository apimSource;
    private final ProviderRepository providerRepository;
    private final ManagedProviderRoutingNames managedRoutingNames;
    private final LlmProxyCredentialGrants credentialGrants;

    /**
     * A proxy with no local record is skipped silently. A proxy that has a record but no adoptable
     * counterpart raises LlmProxyNotFoundException.
     */
    public void resync(String apiId, String environmentId) {
        Optional<LlmProxyDetail> stored = llmProxyRepository.findById(apiId, environmentId);
        if (stored.isEmpty()) return;

        AdoptableLlmProxy restored = apimSource
            .findAdoptable(apiId, environmentId)
            .orElseThrow(() -> new LlmProxyNotFoundException(apiId));
        LlmProxyDetail deployed = restored.detail();

        // Merges the stored and deployed provider lists using the environment's managed routing
        // names. The slug lookup yields null for an unknown slug instead of throwing.
        List<LlmProvider> providers = LlmProviderDeployedSettings.restore(
            stored.get().providers(),
            deployed.providers(),
            managedRoutingNames.inventoryIn(environmentId),
            slug -> providerRepository.findBySlug(environmentId, slug).orElse(null)
        );

        // The entrypoint config falls back in three steps: the adopted copy, then the stored
        // config, then one derived from the deployed proxy name.
        LlmEntrypointConfig entrypointConfig = restored.entrypointConfig() != null
            ? restored.entrypointConfig()
            : llmProxyRepository
                .findEntrypointConfig(apiId, environmentId)
                .orElseGet(() -> LlmProxyEntrypoints.forProxyName(deployed.name()));

        // Name, version and description come from the deployed copy, with "1.0" for a missing
        // version. The type stays the stored one.
        llmProxyRepository.updateFromImport(
            apiId,
            new RestoredProxyCommand(
                deployed.name(),
                deployed.apiVersion() == null ? "1.0" : deployed.apiVersion(),
                deployed.description(),
                stored.get().type(),
                entrypointConfig,
                providers
            ),
            environmentId
        );
        // The entity id is written only when the deployed one is non-null and differs from the
        // stored one, so a null never clears the stored value.
        if (deployed.entityId() != null && !deployed.entityId().equals(stored.get().entityId())) {
            llmProxyRepository.updateEntityId(apiId, deployed.entityId(), environmentId);
        }
        // The grant hook compares the previously stored providers with the restored list.
        credentialGrants.afterSave(environmentId, stored.get().providers(), providers);
    }

    /**
     * Has no entity id component, which is why resync writes the entity id in a separate call.
     */
    private record RestoredProxyCommand(
        String name,
        String version,
        @Nullable String description,
        LlmType type,
        LlmEntrypointConfig entrypointConfig,
        List<? extends LlmProvider> providers
    ) implements CreateLlmProxyCommand {
        /** No plans on the rollback path. */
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
