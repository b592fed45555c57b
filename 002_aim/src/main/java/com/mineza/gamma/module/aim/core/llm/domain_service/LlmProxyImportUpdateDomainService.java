package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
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
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Updates an existing LLM proxy from an imported envelope.
 *
 * <ol>
 * <li>The envelope is parsed and validated ({@link LlmProxyImportDomainService#readAndValidate})
 * <em>first</em>, before anything lands on APIM.</li>
 * <li>The proxy is adopted if needed ({@link LlmProxyAdoptionDomainService#ensureAdopted}).</li>
 * <li>The stored intent is read; an import may not change the proxy type
 * ({@code TYPE_CHANGE_NOT_ALLOWED}).</li>
 * <li>The imported target and the previous target are both resolved against the catalog
 * <em>before</em> the APIM write; both keep the stored entity id.</li>
 * <li>If persisting the stored intent fails after APIM accepted the update, the runtime is
 * restored from the previous target, when one could be resolved.</li>
 * <li>Credential grants are applied from the old/new provider diff <em>after</em> persist.</li>
 * </ol>
 */
@DomainService
@AllArgsConstructor
public class LlmProxyImportUpdateDomainService {

    /**
     * Prefixed to the catalog's own message when resolving the rollback target fails.
     */
    private static final String ROLLBACK_RESOLVE_FAILURE =
        "The proxy's currently stored providers cannot be resolved against the catalog " +
        "(they are needed to guarantee the update could be rolled back): ";

    private final LlmProxyImportDomainService importDomainService;
    private final LlmProxyAdoptionDomainService adoptionService;
    private final LlmProxyRepository llmProxyRepository;
    private final LlmCatalogResolverPort catalogResolver;
    private final LlmProxyApimWriterPort apimWriter;
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;
    // Applies provider grants from the diff of old/new intent after persist.
    private final LlmProxyCredentialGrants credentialGrants;

    /**
     * Every check and both catalog resolutions run before the first APIM write. After that write,
     * a persist failure triggers a best-effort restore. Grants change only once persist succeeds.
     */
    public LlmProxyDetail updateFromImport(String apiId, String envelopeJson, ExecutionContext ctx, User user) {
        String userId = user.id();
        String environmentId = ctx.getEnvironmentId();
        // The providers of the current intent count as already-authorized references.
        ProviderLinkScope linkScope = managedProviderAccess.linkScope(
            user,
            () -> adoptionService.currentIntent(apiId, ctx).providers()
        );
        // IGNORED plan recovery, unlike a fresh import, which uses REQUIRED.
        CreateLlmProxyCommand command = importDomainService.readAndValidate(envelopeJson, environmentId, linkScope, PlanRecovery.IGNORED);
        // Runs only after the envelope validated, so a malformed envelope never reaches adoption.
        // Its providers feed the rollback target below.
        LlmProxyDetail adopted = adoptionService.ensureAdopted(apiId, ctx, userId);
        // The stored intent supplies the entity id kept on update and the type guarded below.
        LlmProxyRepository.StoredIntent stored = llmProxyRepository
            .findIntent(apiId, environmentId)
            .orElseThrow(() -> new LlmProxyNotFoundException(apiId));
        // The proxy type never changes on import; refuse before anything lands on APIM.
        if (stored.command().type() != command.type()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.TYPE_CHANGE_NOT_ALLOWED,
                "The imported envelope cannot change the proxy type on import: the target proxy is '" +
                stored.command().type() +
                "' and the envelope describes a '" +
                command.type() +
                "' proxy."
            );
        }
        // Resolve the imported target before any APIM mutation.
        ResolvedLlmProxyDefinition resolved = withTargetEntityId(catalogResolver.resolve(command, environmentId), stored.entityId());
        // Resolve the previous target up front too, so the rollback plan is ready before the write.
        ResolvedLlmProxyDefinition rollbackResolved = withTargetEntityId(
            resolveRollback(new WithProviders(stored.command(), adopted.providers()), environmentId),
            stored.entityId()
        );
        // From here on, APIM holds the imported definition; every earlier failure leaves APIM
        // untouched.
        apimWriter.updateLlmProxyFromImport(apiId, resolved, ctx, userId);
        // On a persist failure, restore the runtime from the previous target.
        LlmProxyDetail updated;
        try {
            updated = llmProxyRepository.updateFromImport(apiId, command, environmentId);
        } catch (RuntimeException e) {
            // Null when the stored providers failed validation or were not found during
            // resolveRollback.
            if (rollbackResolved == null) {
                // No previous target could be resolved, so there is nothing to restore.
                throw e;
            }
            try {
                // The definition already carries the stored entity id, so reapplying it yields the
                // same values.
                apimWriter.updateLlmProxyFromImport(apiId, withTargetEntityId(rollbackResolved, stored.entityId()), ctx, userId);
            } catch (RuntimeException rollbackEx) {
                // Surface the original persist failure and keep the rollback failure attached.
                e.addSuppressed(rollbackEx);
            }
            // The persist failure is always rethrown, whether or not the restore succeeded.
            throw e;
        }
        // Grants after persist.
        credentialGrants.afterSave(environmentId, stored.command().providers(), command.providers());
        return updated;
    }

    /**
     * Resolves the proxy's <em>current</em> stored providers to build a rollback plan.
     * {@code null} means no previous target can be expressed: only validation and not-found
     * failures degrade to {@code null}; catalog unavailability propagates.
     */
    private @Nullable ResolvedLlmProxyDefinition resolveRollback(CreateLlmProxyCommand storedCommand, String environmentId) {
        // Only validation and not-found failures become null. Any other exception, catalog outage
        // included, aborts the update.
        try {
            return catalogResolver.resolve(storedCommand, environmentId);
        } catch (ValidationDomainException | NotFoundDomainException e) {
            return null;
        } catch (CatalogUnavailableException e) {
            // Rewrapped with the rollback prefix; the original stays attached as the cause.
            throw new CatalogUnavailableException(ROLLBACK_RESOLVE_FAILURE + e.getMessage(), e);
        }
    }

    /**
     * Replaces the definition's entity id with the stored one, when both are present.
     */
    private static @Nullable ResolvedLlmProxyDefinition withTargetEntityId(
        @Nullable ResolvedLlmProxyDefinition definition,
        @Nullable String entityId
    ) {
        // A null definition stays null, and a null entity id keeps the definition's own id.
        if (definition == null || entityId == null) {
            return definition;
        }
        // Copies every field unchanged except the entity id.
        return new ResolvedLlmProxyDefinition(
            definition.name(),
            definition.version(),
            definition.description(),
            definition.type(),
            entityId,
            definition.providers(),
            definition.entrypointConfig(),
            definition.plans(),
            definition.tags()
        );
    }

    /**
     * {@link CreateLlmProxyCommand} carrying the given providers, used only to build the rollback
     * plan. Delegates everything else to the stored command.
     */
    private record WithProviders(CreateLlmProxyCommand base, List<LlmProvider> providers) implements CreateLlmProxyCommand {
        /**
         * providers() comes from the record component. Every other accessor is forwarded to base,
         * so an accessor added to the interface needs forwarding here too.
         */
        @Override
        public String entityId() {
            return base.entityId();
        }

        @Override
        public String name() {
            return base.name();
        }

        @Override
        public String version() {
            return base.version();
        }

        @Override
        public String description() {
            return base.description();
        }

        @Override
        public LlmType type() {
            return base.type();
        }

        @Override
        public LlmEntrypointConfig entrypointConfig() {
            return base.entrypointConfig();
        }

        @Override
        public List<? extends CreateLlmProxyPlanCommand> plans() {
            return base.plans();
        }

        @Override
        public boolean deploy() {
            return base.deploy();
        }
    }
}
