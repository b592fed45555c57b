package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderConnections;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderCredentialCheck;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelEnrichment;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelResolution;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelCatalogFallbackPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderAuditPort;

import io.gravitee.apim.core.UseCase;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Checks a connection that may be unsaved. It uses the repository only to read a stored provider
 * and never saves one.
 */
@UseCase
@AllArgsConstructor
public class TestProviderConnectionUseCase {

    /**
     * Credential checks, shared with {@link UpdateProviderUseCase}.
     */
    private final ProviderCredentialCheck credentials;

    private final ModelDiscoveryPort modelDiscovery;

    /** Enriches discovered models from the model catalog. */
    private final ModelCatalogFallbackPort modelCatalog;

    private final ProviderRepository repository;
    private final ProviderAuditPort audit;

    /**
     * Tests a connection the user is still editing, which may carry unsaved field edits, and
     * lists the models it serves.
     *
     * @throws ProviderNotFoundException when the given provider is not found or not visible to the viewer
     */
    public Output execute(Input input) {
        // The lookup comes before validation, so an unknown or hidden provider id fails with
        // ProviderNotFoundException before the connection is checked.
        Provider stored = storedProvider(input);
        // An edited provider merges in its stored headers unless replaceHeaders is set. A new
        // connection is validated exactly as submitted.
        ProviderConnection connection = ProviderConnections.requireValid(
            stored == null
                ? input.connection()
                : ProviderConnections.withStoredHeaders(input.connection(), stored.connection(), input.replaceHeaders())
        );
        AuditContext context = new AuditContext(input.organizationId(), input.environmentId(), input.viewer().userId());
        AuthProfileRef credential = credentials.check(input.environmentId(), stored, input.authProfileId(), connection);
        // The supplier may be null, and the listing then gets null material. When it is present,
        // the material is fetched before startedAt, so that time is not part of elapsed.
        Supplier<SecretMaterial> materialOf = credentials.callWith(credential, connection);
        Supplier<DiscoveryResult> discovered = ProviderModelResolution.listing(
            connection,
            materialOf == null ? null : materialOf.get(),
            modelDiscovery
        );
        long startedAt = System.nanoTime();
        // Every upstream the test reaches is recorded as a connection test.
        DiscoveryResult result = ProviderModelResolution.tested(discovered, egress ->
            audit.connectionTested(context, connection, input.authProfileId(), input.providerId(), egress)
        );
        // Nanoseconds are truncated to whole milliseconds. For example, 2_499_999 ns gives 2.
        long elapsed = (System.nanoTime() - startedAt) / 1_000_000;
        // A verified-only answer carries no listing, so no models are reported.
        List<ProviderModel> models =
            switch (result) {
                case DiscoveryResult.Listed listed -> listed.models();
                case DiscoveryResult.Verified verified -> List.of();
            };
        // The listed models are enriched from the published catalog.
        return new Output(
            credential == null ? null : credential.name(),
            ProviderModelEnrichment.applyPublished(models, connection, modelCatalog),
            elapsed
        );
    }

    /** The stored provider being edited, or {@code null} for a connection still being created. */
    private @Nullable Provider storedProvider(Input input) {
        // A null id means the connection is being created, so there is no lookup and no stored
        // headers to merge.
        if (input.providerId() == null) {
            return null;
        }
        return repository
            .findById(input.environmentId(), input.providerId())
            .filter(found -> found.isVisibleTo(input.viewer()))
            .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));
    }

    public record Input(
        String organizationId,
        String environmentId,
        ProviderViewer viewer,
        ProviderConnection connection,
        @Nullable UUID authProfileId,
        @Nullable UUID providerId, // editing that provider, or null for a connection still being created
        boolean replaceHeaders     // whether the submitted headers replace the stored ones
    ) {}

    public record Output(
        @Nullable String credentialName, // name of the auth profile used for this connection test
        List<ProviderModel> models,
        long elapsedMillis
    ) {}
}
