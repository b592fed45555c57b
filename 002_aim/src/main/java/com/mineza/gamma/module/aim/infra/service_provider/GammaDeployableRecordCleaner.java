/*
 * Removes the Gamma-side record of an API once its deployable kind is known, routing LLM, MCP and
 * A2A kinds to their own repositories by API id and environment id.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableGammaRecordPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyCredentialGrants;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Deletes the Gamma record matching the {@link DeployableKind} of an API. For LLM proxies,
 * the providers are collected before the row is removed and {@link LlmProxyCredentialGrants}
 * prunes their grants afterwards.
 */
@Component
@AllArgsConstructor
public class GammaDeployableRecordCleaner implements DeployableGammaRecordPort {

    private final LlmProxyRepository llmProxyRepository;
    private final GammaMcpProxyRepository gammaMcpProxyRepository;
    private final GammaA2aProxyRepository gammaA2aProxyRepository;
    private final LlmProxyCredentialGrants credentialGrants;

    @Override
    public void deleteForApi(DeployableKind kind, String apiId, String environmentId) {
        // Any kind not listed falls to the empty default branch and deletes nothing.
        switch (kind) {
            case LLM -> deleteLlmRecord(apiId, environmentId);
            case MCP -> gammaMcpProxyRepository.deleteById(apiId, environmentId);
            case A2A -> gammaA2aProxyRepository.deleteById(apiId, environmentId);
            default -> {}
        }
    }

    private void deleteLlmRecord(String apiId, String environmentId) {
        try {
            // Providers and the deployed set are read before the delete, since they are needed for
            // pruning after the row is gone; a missing record yields an empty providers list.
            List<LlmProvider> providers = llmProxyRepository
                .findById(apiId, environmentId)
                .map(LlmProxyDetail::providers)
                .orElse(List.of());
            // findDeployed takes the environment id first and the API id second, the reverse of
            // findById and delete.
            Set<UUID> deployed = llmProxyRepository.findDeployed(environmentId, apiId).orElse(Set.of());
            llmProxyRepository.delete(apiId, environmentId);
            // afterDelete receives the providers and deployed set read before the delete. If any
            // step above throws LlmProxyNotFoundException, this call is skipped.
            credentialGrants.afterDelete(environmentId, providers, deployed);
        } catch (LlmProxyNotFoundException ignored) {
            // No record: there are no grants to prune either.
        }
    }
}
