package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyAlreadyExistsException;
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
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.shared.DuplicateEntityIds;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Adopts a proxy deployed on APIM but not yet stored by this module into its own store,
 * seeded from the APIM definition. Once recorded, the stored row is the module's source of truth.
 */
@DomainService
@RequiredArgsConstructor
public class LlmProxyAdoptionDomainService {

    private final ApimLlmProxyRepository apimSource;
    private final LlmProxyRepository llmProxyRepository;
    private final LlmProxyPrimaryOwnerPort primaryOwnerSource;
    private final LlmProxyDeployedStateDomainService deployedState;

    /**
     * A stored proxy is answered from its stored intent reconciled with APIM; a proxy not yet
     * stored is recorded from its APIM definition first.
     */
    public LlmProxyDetail ensureAdopted(String llmProxyId, ExecutionContext ctx, String userId) {
        // Stored rows always win; APIM is only consulted when nothing is stored for this id in the
        // environment.
        var environmentId = ctx.getEnvironmentId();
        var stored = llmProxyRepository.findById(llmProxyId, environmentId);
        if (stored.isPresent()) {
            // An already stored proxy is reconciled with APIM but never recorded again, so
            // adoption happens once per id and environment.
            return deployedState.reconcile(stored.get(), environmentId);
        }
        // Throws LlmProxyNotFoundException when APIM has no adoptable proxy either.
        return record(llmProxyId, adoptableOf(llmProxyId, environmentId), ctx, userId);
    }

    /**
     * The proxy as currently known, without recording anything: the stored intent
     * reconciled with APIM, or the APIM definition when the proxy is not in storage yet.
     */
    public LlmProxyDetail currentIntent(String llmProxyId, ExecutionContext ctx) {
        var environmentId = ctx.getEnvironmentId();
        // This read path never writes. A proxy not yet stored is answered with the raw APIM
        // detail, without reconciliation.
        return llmProxyRepository
            .findById(llmProxyId, environmentId)
            .map(stored -> deployedState.reconcile(stored, environmentId))
            .orElseGet(() -> adoptableOf(llmProxyId, environmentId).detail());
    }

    private AdoptableLlmProxy adoptableOf(String llmProxyId, String environmentId) {
        return apimSource.findAdoptable(llmProxyId, environmentId).orElseThrow(() -> new LlmProxyNotFoundException(llmProxyId));
    }

    private LlmProxyDetail record(String llmProxyId, AdoptableLlmProxy adoptable, ExecutionContext ctx, String userId) {
        var environmentId = ctx.getEnvironmentId();
        var command = toCreateCommand(adoptable);
        // Resolved once before the retry loop. Every attempt stores the same owner.
        var owner = primaryOwnerOf(llmProxyId, ctx, userId);
        // This is only the base id. Each attempt resolves a free id from it.
        var entityId = adoptable.detail().entityIdOrDerived();
        // Concurrent adoptions can both see an entity id as free: on a collision, answer with
        // the proxy if it was adopted meanwhile, otherwise retry with a fresh id, at most five times.
        for (int attempt = 1;; attempt++) {
            try {
                // The entity id is resolved again on every attempt, so a collision leads to a
                // different candidate.
                return llmProxyRepository.save(
                    llmProxyId,
                    availableEntityId(entityId, environmentId),
                    command,
                    environmentId,
                    ctx.getOrganizationId(),
                    owner
                );
            } catch (LlmProxyAlreadyExistsException collision) {
                // Re-read by proxy id. When another adoption stored this proxy first, its row is
                // returned as stored, without the reconcile that ensureAdopted applies to existing
                // rows.
                var adoptedMeanwhile = llmProxyRepository.findById(llmProxyId, environmentId);
                if (adoptedMeanwhile.isPresent()) {
                    return adoptedMeanwhile.get();
                }
                // The fifth collision propagates its own exception.
                if (attempt >= 5) {
                    throw collision;
                }
            }
        }
    }

    /**
     * The version defaults to "1.0" when APIM has none. List.copyOf rejects a null provider list
     * or null elements.
     */
    private static CreateLlmProxyCommand toCreateCommand(AdoptableLlmProxy adoptable) {
        var deployed = adoptable.detail();
        return new AdoptedProxyCommand(
            deployed.name(),
            deployed.apiVersion() == null ? "1.0" : deployed.apiVersion(),
            deployed.description(),
            deployed.type(),
            entrypointConfigOf(adoptable),
            List.copyOf(deployed.providers())
        );
    }

    /**
     * A deployed entrypoint config wins. Without one, the entrypoint is derived from the proxy
     * name.
     */
    private static LlmEntrypointConfig entrypointConfigOf(AdoptableLlmProxy adoptable) {
        var deployed = adoptable.entrypointConfig();
        return deployed != null ? deployed : LlmProxyEntrypoints.forProxyName(adoptable.detail().name());
    }

    /**
     * The APIM primary owner, looked up by organization, is kept. The adopting user only fills in
     * when there is none.
     */
    private String primaryOwnerOf(String llmProxyId, ExecutionContext ctx, String userId) {
        return primaryOwnerSource
            .findPrimaryOwner(ctx.getOrganizationId(), llmProxyId)
            .map(LlmProxyDetail.PrimaryOwner::id)
            .orElse(userId);
    }

    /** The adoptable entity id derived from {@code entityId} that is not yet stored in the environment. */
    private String availableEntityId(String entityId, String environmentId) {
        // The existence check is scoped to this environment.
        return DuplicateEntityIds.nextAdoptable(entityId, candidate -> llmProxyRepository.existsByEntityId(candidate, environmentId));
    }

    /** The create command an adopted proxy is stored with: its deployed shape, with no plans and no deploy. */
    private record AdoptedProxyCommand(
        String name,
        String version,
        @Nullable String description,
        LlmType type,
        LlmEntrypointConfig entrypointConfig,
        List<? extends LlmProvider> providers
    ) implements CreateLlmProxyCommand {
        @Override
        public List<? extends CreateLlmProxyPlanCommand> plans() {
            // Adoption never creates plans.
            return List.of();
        }

        @Override
        public boolean deploy() {
            // Recording an adopted proxy never triggers a deploy of what APIM already runs.
            return false;
        }
    }
}
