/*
 * Creates a Provider in one pass: it validates the name, slug and connection, checks the declared
 * models against a freshly generated provider id, and confirms the credential fits the connection.
 * It then either validates the declared models or resolves them against the live endpoint. The
 * resulting models are merged, enriched from the published catalogue and credited with prices, and
 * only then is the Provider saved and its creation audited. Every check runs before the repository
 * is touched, so a failing input stores nothing and emits no creation event; only the endpoint
 * probe, when it runs, may audit a connection test first.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderConnections;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderCredentialCheck;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelEnrichment;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelMerge;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelPrices;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelResolution;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModels;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderServices;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderSlugs;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderVisibility;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelCatalogFallbackPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderAuditPort;

import io.gravitee.apim.core.UseCase;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Creates an environment-scoped Provider, validating its (connection, credential) pair and name. */
@UseCase
@RequiredArgsConstructor
public class CreateProviderUseCase {

    private final ProviderCredentialCheck credentials;
    private final ModelDiscoveryPort modelDiscovery;
    private final ModelCatalogFallbackPort modelCatalog;
    private final ProviderRepository repository;
    private final Clock clock;
    private final ProviderAuditPort audit;
    private final ProviderServices services;

    /**
     * Format checks on name, slug and connection run first, then the model-id and credential
     * checks, so a malformed request fails before any endpoint probe.
     */
    public Output execute(Input input) {
        final String name = ProviderSlugs.requireName(input.name());
        final String slug = ProviderSlugs.requireValid(input.slug());
        final ProviderConnection connection = ProviderConnections.requireValid(input.connection());
        // The provider id is generated up front so the declared model ids can be checked against it.
        final UUID providerId = UUID.randomUUID();
        // A null models list skips this check. Otherwise the models are checked against an empty
        // prior list, since a new provider has no stored models.
        if (input.models() != null) {
            ProviderModels.requireDistinctEntityIds(providerId, input.models(), List.of());
        }
        services.requireCredentialUnlessCustom(input.authProfileId(), connection);
        // Models must be declared when the connection is validated on save; checked before the credential.
        ProviderModelResolution.requireDeclaredWhenValidatedOnSave(connection, input.models());
        // The reference returned here is what the resolve branch later hands to callWith to reach
        // the endpoint; the second argument is passed as null.
        final AuthProfileRef credential =
                credentials.check(input.environmentId(), null, input.authProfileId(), connection);
        ProviderModelEnrichment.requireKnownRegistryRefs(input.models(), modelCatalog);
        final AuditContext context =
                new AuditContext(input.organizationId(), input.environmentId(), input.userId());
        // Declared models are only validated unless the connection is validated on save;
        // otherwise they are resolved against the live endpoint.
        List<ProviderModel> models = input.models();
        // The resolve branch also runs whenever models is null, whatever validatedOnSave says. For
        // example, models=null with validatedOnSave=false still probes the endpoint to discover
        // models, and the connection test is audited with a null previous auth profile.
        if (models != null && !connection.validatedOnSave()) {
            models = ProviderModels.requireValid(models);
        } else {
            // A new provider has no existing models.
            models = ProviderModelResolution.resolve(
                    connection,
                    credentials.callWith(credential, connection),
                    models,
                    List.of(),
                    modelDiscovery,
                    reached -> audit.connectionTested(context, connection, input.authProfileId(), null, reached));
        }
        // The clock is read once and the instant is reused for the merge, the price credits and
        // the two trailing Provider constructor arguments, so they all agree exactly.
        final Instant now = clock.instant();
        // Merging runs against an empty existing list and catalogue enrichment comes after it, so
        // declared and discovered models take the same path from here on.
        models = ProviderModelMerge.merge(models, List.of(), now);
        models = ProviderModelEnrichment.applyPublished(models, connection, modelCatalog);
        // userId is credited as the identity and userName as the display name, which may be null.
        models = ProviderModelPrices.creditNew(models, List.of(), input.userId(), input.userName(), now);
        // Distinctness is checked again on the final listing, because resolution and merging
        // produce a list the earlier check never saw.
        ProviderModels.requireDistinctEntityIdsInListing(providerId, models, List.of());
        final Provider provider = new Provider(
                providerId,
                input.environmentId(),
                name,
                slug,
                input.visibility(),
                connection,
                input.authProfileId(),
                models,
                input.userId(),
                now,
                now);
        // The audit event receives the Provider returned by the repository, not the one built
        // above.
        final Provider saved = repository.save(provider);
        audit.providerCreated(context, saved);
        return new Output(saved);
    }

    /**
     * @param userName   display name credited on the new model prices; {@code userId} stays the
     *                   identity. May be null.
     */
    public record Input(
            String organizationId,
            String environmentId,
            String userId,
            String name,
            String slug,
            @Nullable ProviderVisibility visibility,
            ProviderConnection connection,
            @Nullable UUID authProfileId,
            @Nullable List<ProviderModel> models,
            @Nullable String userName) {

        public Input(
                String organizationId,
                String environmentId,
                String userId,
                String name,
                String slug,
                @Nullable ProviderVisibility visibility,
                ProviderConnection connection,
                @Nullable UUID authProfileId,
                @Nullable List<ProviderModel> models) {
            // This form is for callers without a display name; userName becomes null.
            this(organizationId, environmentId, userId, name, slug, visibility, connection,
                    authProfileId, models, null);
        }
    }

    public record Output(Provider provider) {}
}
