/*
 * Updates a stored provider's name, slug, visibility, connection, credential and models, refusing
 * any change that would break the llm-proxies consuming it. It first validates the request and
 * compares the effective connection and credential with the stored ones. A changed connection or
 * credential resolves the model list through the upstream. Otherwise a submitted list is validated
 * and only its added models are checked upstream. A changed list is then merged, enriched from the
 * catalog and priced before one final check that no consumed model was removed. After saving and
 * auditing, it propagates either just the changed consumed models or, when the connection or slug
 * changed, the whole provider.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderConnections;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderCredentialCheck;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderCredentialPolicy;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelEnrichment;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelMerge;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelPrices;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelResolution;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModels;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderServices;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderSlugs;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialInUseException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialRequiredException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelInUseException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelsNotListedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderSlugTakenOnLlmProxiesException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderUnusableByLlmProxiesException;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConsumer;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.model.ProviderVisibility;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelCatalogFallbackPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderAuditPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderChangePropagationPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderConsumersPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderModelsUsagePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

@UseCase
@AllArgsConstructor
public class UpdateProviderUseCase {

    /**
     * Used only to note when a provider keeps its stored models after anonymous listing failed.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(UpdateProviderUseCase.class);

    /**
     * Credential checks, shared with {@link TestProviderConnectionUseCase}.
     */
    private final ProviderCredentialCheck credentials;

    /**
     * Lists or verifies models against the upstream during resolution and verification of added
     * models.
     */
    private final ModelDiscoveryPort modelDiscovery;

    /** Enriches models from the published catalog. */
    private final ModelCatalogFallbackPort modelCatalog;

    private final ProviderRepository repository;
    private final Clock clock;
    private final ProviderAuditPort audit;

    /** Whether live llm-proxy APIs still use this provider. */
    private final ProviderModelsUsagePort usage;

    /** The proxies consuming this provider. */
    private final ProviderConsumersPort consumers;

    /** Propagates provider changes to consuming proxies and tells whether the provider stays usable. */
    private final ProviderChangePropagationPort propagation;

    /**
     * Applies the rule that a credential is required unless the connection is custom.
     */
    private final ProviderServices services;

    /**
     * Checks run before any write, so a refused update leaves the stored provider, audit trail and
     * consumers untouched.
     */
    public Output execute(Input input) {
        // Name and slug are validated before the lookup, so a malformed request fails without
        // touching the repository.
        String name = ProviderSlugs.requireName(input.name());
        String slug = ProviderSlugs.requireValid(input.slug());
        // A provider hidden from the viewer is reported as not found, like a missing one.
        Provider stored = repository
            .findById(input.environmentId(), input.providerId())
            .filter(found -> found.isVisibleTo(input.viewer()))
            .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));

        // Stored headers are merged in first, and the merged connection is what gets validated,
        // compared and saved.
        ProviderConnection connection = ProviderConnections.requireValid(effectiveConnection(input, stored));
        AuditContext auditContext = new AuditContext(
            input.organizationId(),
            input.environmentId(),
            input.viewer().userId()
        );

        // Compares the merged connection, so resubmitting the same fields without headers is not a
        // change unless replaceHeaders drops them.
        boolean connectionChanged = !stored.connection().equals(connection);
        // Objects.equals treats null to null as unchanged, while adding, switching or removing a
        // profile all count as a change.
        boolean credentialChanged = !Objects.equals(stored.authProfileId(), input.authProfileId());
        // Any credential change is refused while live llm-proxy APIs consume the provider,
        // whatever the new value is.
        if (credentialChanged && usage.isConsumed(input.environmentId(), stored.id())) {
            throw new ProviderCredentialInUseException(stored.id());
        }
        // Fetched once and reused for the removal checks, the usability check and the choice of
        // models to propagate.
        List<ProviderConsumer> using = consumers.consumersOf(input.environmentId(), stored.id());
        // A new slug must not already route another provider on an llm-proxy.
        if (!stored.slug().equals(slug)) {
            // The provider's own id is passed so that its current routes do not count as a clash.
            List<String> clashing = propagation.proxiesRoutingAnotherProviderAs(
                input.environmentId(),
                stored.id(),
                slug
            );
            // The exception carries the slug and the names returned for the clashing proxies.
            if (!clashing.isEmpty()) {
                throw new ProviderSlugTakenOnLlmProxiesException(slug, clashing);
            }
        }
        // A submitted model list is checked before anything is resolved.
        if (input.models() != null) {
            // These checks see only the raw submitted list; resolution, merging and enrichment
            // come later.
            ProviderModelResolution.requireDeclaredWhenValidatedOnSave(connection, input.models());
            requireRemovedModelsUnused(using, stored, input.models());
            ProviderModelPrices.requireRates(input.models(), stored.models());
            ProviderModels.requireDistinctEntityIds(stored.id(), input.models(), stored.models());
        }

        // Unless a branch below replaces it, the stored list is saved unchanged and modelsChanged
        // stays false.
        List<ProviderModel> models = stored.models();
        boolean modelsChanged = false;
        // A credential is required unless the connection is a custom one.
        services.requireCredentialUnlessCustom(stored, input.authProfileId(), connection);

        // credentials.check runs only on this branch; the models-only branch calls it inside
        // verifyAddedModels when there is something to verify.
        if (connectionChanged || credentialChanged) {
            AuthProfileRef credential = credentials.check(
                input.environmentId(),
                stored,
                input.authProfileId(),
                connection
            );
            // Submitted registry references must exist in the catalog.
            ProviderModelEnrichment.requireKnownRegistryRefs(input.models(), stored.models(), modelCatalog);
            // Takes the submitted list, the stored list or an upstream resolution, depending on
            // whether a call can be made and on consumers.
            models = modelsForChangedConnection(input, stored, connection, credential, using, auditContext);
            modelsChanged = true;
        } else if (input.models() != null) {
            // Registry references are checked on this branch too, before the submitted list is
            // validated.
            ProviderModelEnrichment.requireKnownRegistryRefs(input.models(), stored.models(), modelCatalog);
            // The validated submitted list becomes the new model list.
            models = ProviderModels.requireValid(input.models());
            // Only the models added to the list are verified against the upstream.
            verifyAddedModels(input, stored, connection, models, auditContext);
            modelsChanged = true;
        }

        // One instant serves the merge, the pricing credit and the provider's update time, so all
        // three agree.
        Instant now = clock.instant();
        // Skipped when models were not touched, so a rename or visibility change leaves the stored
        // models exactly as they were.
        if (modelsChanged) {
            // The merge is given the stored list and the current instant along with the new list.
            models = ProviderModelMerge.merge(models, stored.models(), now);
            // Catalog enrichment runs on the merged list, before pricing credit.
            models = ProviderModelEnrichment.applyPublished(models, connection, modelCatalog);
            // The stored list is passed so pricing credit can compare the new list against it,
            // with the actor's id, optional name and the instant.
            models = ProviderModelPrices.creditNew(models, stored.models(), input.viewer().userId(), input.userName(), now);
            // Runs again on the final list, because upstream resolution may drop a model the
            // submitted list kept.
            requireRemovedModelsUnused(using, stored, models);
            // This second id check uses the listing variant on the final list.
            ProviderModels.requireDistinctEntityIdsInListing(stored.id(), models, stored.models());
        }

        // A null visibility keeps the stored one, while the auth profile id is copied from the
        // request as is, so null removes the credential.
        Provider updated = new Provider(
            stored.id(),
            stored.environmentId(),
            name,
            slug,
            input.visibility() == null ? stored.visibility() : input.visibility(),
            connection,
            input.authProfileId(),
            models,
            stored.owner(),
            stored.createdAt(),
            now
        );
        // An update leaving the provider unusable is refused while proxies consume it.
        requireUsableByConsumingProxies(using, updated);
        // The saved copy, not the candidate, is audited, compared and returned.
        Provider saved = repository.save(updated);
        // The audit gets both the pre-update provider and the saved one.
        audit.providerUpdated(auditContext, stored, saved);

        // With the same connection and slug, only the consumed models whose mapping or rates
        // changed are propagated; otherwise the whole provider is.
        ProviderPropagation propagated;
        // The stored slug is compared with the saved one, so only a slug that actually changed
        // forces a full propagation.
        if (!connectionChanged && stored.slug().equals(saved.slug())) {
            // Without model changes the set is empty and the result is NONE; e.g. a saved
            // description change on an unconsumed model yields NONE too.
            Set<String> changed = modelsChanged ? changedServedModels(using, stored, saved) : Set.of();
            propagated = changed.isEmpty()
                ? ProviderPropagation.NONE
                : propagation.propagateModels(
                      input.organizationId(),
                      input.environmentId(),
                      saved.id(),
                      changed,
                      input.viewer().userId()
                  );
        } else {
            // The previous slug is passed along with the provider id.
            propagated = propagation.propagate(
                input.organizationId(),
                input.environmentId(),
                saved.id(),
                stored.slug(),
                input.viewer().userId()
            );
        }

        return new Output(saved, propagated);
    }

    /**
     * Resolves the model list for a changed connection or credential.
     */
    private List<ProviderModel> modelsForChangedConnection(
        Input input,
        Provider stored,
        ProviderConnection connection,
        @Nullable AuthProfileRef credential,
        List<ProviderConsumer> using,
        AuditContext auditContext
    ) {
        // With a credential that cannot authenticate a call, no upstream call is made: the
        // submitted list, validated, or else the stored list is used.
        if (!callable(credential, connection)) {
            return input.models() == null ? stored.models() : ProviderModels.requireValid(input.models());
        }
        // All three conditions must hold; a consumed provider or a validated-on-save connection
        // always goes through resolution.
        if (input.models() != null && using.isEmpty() && !connection.validatedOnSave()) {
            // Nothing consumes the provider and the connection is not validated on save:
            // the submitted list is taken as is.
            return ProviderModels.requireValid(input.models());
        }
        // If a credential is present, resolution receives a supplier of its secret material, along
        // with both lists and an observer that audits each upstream call.
        try {
            return ProviderModelResolution.resolve(connection, credentials.callWith(credential, connection), input.models(), stored.models(), modelDiscovery, egressTrail(auditContext, connection, input));
        } catch (ProviderModelsNotListedException | ProviderCredentialRequiredException e) {
            // Without a credential, consumers or a submitted list, a provider whose new endpoint
            // does not list its models anonymously keeps its stored models.
            if (
                credential != null
                || !using.isEmpty()
                || input.models() != null
                || stored.models().isEmpty()
            ) {
                // Rethrown when a credential, consumers, a submitted list or an empty stored list
                // rules out falling back; only an anonymous, unconsumed provider with stored
                // models and no submitted list keeps its models.
                throw e;
            }
            // Logged at info level with the provider id and the exception message, not raised.
            log.info(
                "Provider [{}] kept its models: its new endpoint did not list them anonymously ({})",
                stored.id(),
                e.getMessage()
            );
            // The stored list then goes through the same merge, enrichment and pricing steps as
            // any other result.
            return stored.models();
        }
    }

    /**
     * Verifies the models this update adds against the upstream, when a call can be made.
     */
    private void verifyAddedModels(
        Input input,
        Provider stored,
        ProviderConnection connection,
        List<ProviderModel> models,
        AuditContext auditContext
    ) {
        // The resolution service decides which added models need checking for this connection;
        // none means no credential lookup and no call.
        List<String> added = ProviderModelResolution.addedToVerify(connection, models, stored.models());
        if (added.isEmpty()) {
            return;
        }
        // The credential check happens only once there is something to verify.
        AuthProfileRef credential = credentials.check(input.environmentId(), stored, input.authProfileId(), connection);
        // A credential that cannot authenticate on this connection skips verification silently
        // instead of failing.
        if (!callable(credential, connection)) {
            return;
        }
        // Each upstream reached while verifying is audited through the same trail as a resolution.
        ProviderModelResolution.verify(connection, credentials.callWith(credential, connection), added, modelDiscovery, egressTrail(auditContext, connection, input));
    }

    /**
     * Whether the upstream can be called: anonymously, or with a credential whose strategy can
     * authenticate a call on this connection.
     */
    private static boolean callable(@Nullable AuthProfileRef credential, ProviderConnection connection) {
        // A null credential means an anonymous call, which is always considered callable.
        return credential == null || ProviderCredentialPolicy.canAuthenticateACall(credential.strategy(), connection);
    }

    /**
     * Records each upstream reached during the save as a connection test in the audit trail.
     */
    private ProviderModelResolution.EgressObserver egressTrail(
        AuditContext auditContext,
        ProviderConnection connection,
        Input input
    ) {
        // The request's provider id and auth profile id are recorded with each egress, not the
        // saved values.
        return egress -> audit.connectionTested(auditContext, connection, input.authProfileId(), input.providerId(), egress);
    }

    /**
     * The consumed models that were removed, or whose upstream name or effective rates changed.
     */
    private static Set<String> changedServedModels(List<ProviderConsumer> using, Provider stored, Provider saved) {
        // Starts from stored models that some consumer uses, so unconsumed models never trigger
        // propagation.
        return stored
            .models()
            .stream()
            .filter(model -> using.stream().anyMatch(consumer -> consumer.uses(model.name())))
            .filter(before -> {
                // The stored model is looked up in the saved list by name, ignoring case.
                Optional<ProviderModel> after = saved
                    .models()
                    .stream()
                    .filter(model -> model.name().equalsIgnoreCase(before.name()))
                    .findFirst();
                // E.g. a consumed model renamed upstream from "a" to "b" is included, while a
                // consumed model with the same upstream name and rate is not.
                return (
                    after.isEmpty()
                    || !Objects.equals(before.upstreamName(), after.get().upstreamName())
                    || !Pricing.sameRate(before.effectivePricing(), after.get().effectivePricing())
                );
            })
            .map(ProviderModel::name)
            .collect(Collectors.toSet());
    }

    /**
     * Refuses an update that makes the provider unusable while llm-proxies still consume it.
     */
    private void requireUsableByConsumingProxies(List<ProviderConsumer> using, Provider candidate) {
        // A provider nothing consumes may be saved even if unusableReason reports a reason.
        propagation
            .unusableReason(candidate)
            .ifPresent(reason -> {
                if (!using.isEmpty()) {
                    // The error lists the provider name, the reason and every consumer's name.
                    throw new ProviderUnusableByLlmProxiesException(candidate.name(), reason, using.stream().map(ProviderConsumer::name).toList());
                }
            });
    }

    /**
     * Refuses to remove models that a consumer still uses.
     */
    private static void requireRemovedModelsUnused(
        List<ProviderConsumer> using,
        Provider stored,
        List<ProviderModel> kept
    ) {
        // Kept names are trimmed and compared case-insensitively with stored names, so stored
        // "Gpt" survives a kept " gpt "; kept entries with a null name never match.
        List<String> removed = stored
            .models()
            .stream()
            .map(ProviderModel::name)
            .filter(name -> kept.stream().noneMatch(model -> model.name() != null && model.name().trim().equalsIgnoreCase(name)))
            .toList();
        if (removed.isEmpty()) {
            return;
        }
        // Only consumers using at least one removed name block the update.
        List<ProviderConsumer> blocking = using.stream().filter(consumer -> consumer.usesAny(removed)).toList();
        if (!blocking.isEmpty()) {
            // Narrows the error to the removed names that a blocking consumer actually uses.
            List<String> used = removed
                .stream()
                .filter(name -> blocking.stream().anyMatch(consumer -> consumer.uses(name)))
                .toList();
            // The exception lists those model names and the names of the blocking consumers.
            throw new ProviderModelInUseException(
                used,
                blocking.stream().map(ProviderConsumer::name).toList()
            );
        }
    }

    /**
     * With replaceHeaders false the stored headers are kept.
     */
    private static ProviderConnection effectiveConnection(Input input, Provider stored) {
        // The stored headers are kept unless the request replaces them.
        return ProviderConnections.withStoredHeaders(input.connection(), stored.connection(), input.replaceHeaders());
    }

    /**
     * A null models field means the list was not submitted, which differs from an empty list.
     */
    public record Input(
        String organizationId,
        String environmentId,
        ProviderViewer viewer,
        UUID providerId,
        String name,
        String slug,
        @Nullable ProviderVisibility visibility,
        ProviderConnection connection,
        boolean replaceHeaders, // whether the submitted headers replace the stored ones
        @Nullable UUID authProfileId,
        @Nullable List<ProviderModel> models,
        @Nullable String userName // the actor's display name, when known
    ) {
        /**
         * Shorter form for callers without a display name; it delegates with userName set to null.
         */
        public Input(
            String organizationId,
            String environmentId,
            ProviderViewer viewer,
            UUID providerId,
            String name,
            String slug,
            @Nullable ProviderVisibility visibility,
            ProviderConnection connection,
            boolean replaceHeaders,
            @Nullable UUID authProfileId,
            @Nullable List<ProviderModel> models
        ) {
            this(
                organizationId,
                environmentId,
                viewer,
                providerId,
                name,
                slug,
                visibility,
                connection,
                replaceHeaders,
                authProfileId,
                models,
                null
            );
        }
    }

    /**
     * propagation is NONE when nothing consumed was affected.
     */
    public record Output(Provider provider, ProviderPropagation propagation) {}
}
