package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileLookupDomainService;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import io.gravitee.apim.core.DomainService;

import java.time.Clock;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Combines the credential lookup with the credential policy checks for a provider connection. */
@DomainService
@AllArgsConstructor
public class ProviderCredentialCheck {

    private final AuthProfileLookupDomainService lookup;
    private final ProviderServices services;
    private final Clock clock;

    /**
     * The referenced credential, looked up in the environment and checked to fit the connection.
     *
     * <p>An attached credential is checked against the connection's accepted strategies and binding;
     * a credential the provider already holds is only checked for origin and expiry.
     *
     * @return the referenced credential, or {@code null} when none is referenced
     * @throws ProviderCredentialIncompatibleException when the strategy cannot carry this connection
     * @throws ProviderCredentialExpiredException when the credential has a past end-date
     * @throws ProviderCredentialNotUsableException when the credential is system-managed
     */
    public @Nullable AuthProfileRef check(
        String environmentId,
        @Nullable Provider stored,
        @Nullable UUID authProfileId,
        ProviderConnection connection
    ) {
        // With no credential referenced, nothing is looked up or checked.
        if (authProfileId == null) {
            return null;
        }
        // The environment lookup runs before any policy check, whether the credential is attached
        // or held.
        var credential = lookup.validate(environmentId, authProfileId);
        if (ProviderCredentialAttachment.isAttach(stored, authProfileId, connection)) {
            // This also runs the held checks, then strategy acceptance. The binding check comes
            // after and is reached only if both pass.
            ProviderCredentialPolicy.validate(credential, connection, clock);
            services.requireCompatibleBinding(credential, connection);
        } else {
            // A credential already held still has to pass the local origin and expiry rules.
            ProviderCredentialPolicy.validateHeld(credential, clock);
        }
        // The fit with the connection is checked on every update.
        ProviderCredentialPolicy.requireFitsConnection(credential, connection);
        return credential;
    }

    /**
     * The deferred read of the credential's secret used to call the backend.
     *
     * @return the deferred read of the credential's secret, or {@code null} when none is attached
     * @throws ProviderCredentialExchangeUnsupportedException when the connection cannot apply the strategy
     */
    public @Nullable Supplier<SecretMaterial> callWith(
        @Nullable AuthProfileRef credential,
        ProviderConnection connection
    ) {
        if (credential == null) {
            return null;
        }
        // The strategy is checked now, but the secret is read only when the supplier is invoked,
        // and again on every invocation.
        ProviderCredentialPolicy.requireCallable(credential.strategy(), connection);
        return () -> lookup.material(credential);
    }
}
