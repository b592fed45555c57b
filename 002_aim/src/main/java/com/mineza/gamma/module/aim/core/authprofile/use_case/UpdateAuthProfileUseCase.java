package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileCredentialsValidator;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileValidator;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialServiceBinding;
import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialManagementNotAllowedException;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialActor;
import com.mineza.gamma.module.aim.core.authprofile.model.RequestedOwner;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialAuditPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialOwnerPort;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderChangePropagationPort;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Builder;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Applies a partial update to a credential and saves it. Afterwards it republishes grants, records
 * audit events and re-copies an API key to the providers that take its header. Every validation
 * runs before the save, so a rejected request changes nothing.
 */
@UseCase
public class UpdateAuthProfileUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(UpdateAuthProfileUseCase.class);

    private final AuthProfileRepository repository;
    private final CredentialEncryptor credentialEncryptor;
    private final ObjectMapper objectMapper;
    private final Clock clock;
    private final CredentialGrants grants;
    private final CredentialServiceBinding serviceBinding;
    private final CredentialOwnerPort owners;
    private final CredentialAuditPort audit;
    private final ProviderRepository providers;
    private final ProviderChangePropagationPort propagation;

    public UpdateAuthProfileUseCase(
        AuthProfileRepository repository,
        CredentialEncryptor credentialEncryptor,
        ObjectMapper objectMapper,
        Clock clock,
        CredentialGrants grants,
        CredentialServiceBinding serviceBinding,
        CredentialOwnerPort owners,
        CredentialAuditPort audit,
        ProviderRepository providers,
        ProviderChangePropagationPort propagation
    ) {
        this.repository = repository;
        this.credentialEncryptor = credentialEncryptor;
        this.objectMapper = objectMapper;
        this.clock = clock;
        this.grants = grants;
        this.serviceBinding = serviceBinding;
        this.owners = owners;
        this.audit = audit;
        this.providers = providers;
        this.propagation = propagation;
    }

    /**
     * A null member leaves the stored value unchanged. {@code clearExpiresAt} and
     * {@code clearOwner} carry "set it to null" as their own flags instead.
     */
    @Builder
    public record Input(
            String organizationId,
            String environmentId,
            CredentialActor actor,
            UUID id,
            @Nullable String name,
            @Nullable AuthProfileCredentials credentials,
            @Nullable Instant expiresAt,
            boolean clearExpiresAt,
            @Nullable String serviceId,
            @Nullable RequestedOwner owner,
            boolean clearOwner
    ) {}

    /**
     * propagation holds empty lists whenever no provider needed re-copying.
     */
    public record Output(AuthProfile profile, ProviderPropagation propagation) {}

    public Output execute(Input input) {
        var existing = repository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new AuthProfileNotFoundException(input.id()));

        // The credential's own visibility decides whether the caller may manage it.
        if (!existing.isManageableBy(input.actor())) {
            throw new CredentialManagementNotAllowedException();
        }

        // A single instant serves as the update time, the rotation time and the reference for
        // validating a new expiration.
        Instant now = clock.instant();

        String updatedName = existing.name();
        if (input.name() != null) {
            AuthProfileValidator.validateName(input.name());
            // The name is validated as sent and stored trimmed.
            updatedName = input.name().trim();
        }

        String encryptedCredentials = existing.encryptedCredentials();
        Instant credentialsRotatedAt = existing.credentialsRotatedAt();
        // Providers to re-copy are chosen against the credential as stored before this
        // update.
        List<Provider> copyingProviders = List.of();
        if (input.credentials() != null) {
            // Credentials are validated against the stored strategy, which an update never
            // changes.
            AuthProfileCredentialsValidator.validate(existing.strategy(), input.credentials());
            copyingProviders = providersToRecopy(existing, input.credentials());
            encryptedCredentials = encryptCredentials(input.credentials());
            // Any credentials in the request count as a rotation, even if they match what is
            // stored.
            credentialsRotatedAt = now;
        }

        Instant updatedExpiresAt = existing.expiresAt();
        if (input.clearExpiresAt()) {
            if (input.expiresAt() != null) {
                throw new ValidationDomainException(
                    "Credential expiration cannot be set and cleared in the same request",
                    "credential.expiresAt.invalid"
                );
            }
            updatedExpiresAt = null;
        } else if (input.expiresAt() != null && !input.expiresAt().equals(existing.expiresAt())) {
            AuthProfileValidator.validateExpiration(input.expiresAt(), now);
            updatedExpiresAt = input.expiresAt();
        }

        // A service can only be bound once.
        String updatedServiceId = existing.serviceId();
        // Sending the current serviceId again is a no-op. A different one goes through bind, which
        // refuses whenever one is already set.
        if (input.serviceId() != null && !input.serviceId().equals(existing.serviceId())) {
            updatedServiceId = bind(existing.serviceId(), input.serviceId(), existing.strategy());
        }

        String updatedOwner = owner(input, existing.owner());

        // id, environmentId, strategy, origin and createdAt always come from the stored profile.
        // updatedAt is always now, even when nothing else changed.
        AuthProfile updated = new AuthProfile(
            existing.id(),
            existing.environmentId(),
            updatedName,
            existing.strategy(),
            encryptedCredentials,
            updatedOwner,
            updatedExpiresAt,
            existing.origin(),
            existing.createdAt(),
            now,
            credentialsRotatedAt,
            updatedServiceId
        );

        // Grants, audit and propagation all follow the save, so a failed save triggers none of
        // them.
        var saved = repository.save(updated);

        grants.publishAfterSave(saved);

        // Which events a change earns is decided here; writing them is the port's business.
        // A caller changing both the credential and its owner produces both events.
        var context = new AuditContext(input.organizationId(), input.environmentId(), input.actor().userId());
        audit(context, existing, saved, input);

        // Only a credential change re-copies to providers; other changes leave every copy
        // untouched.
        return new Output(saved, recopy(input, copyingProviders));
    }

    /**
     * The providers whose copy of this API key should move with it: those requiring no
     * header of their own, when the key's header name changes. Other credential types
     * need no re-copy.
     */
    private List<Provider> providersToRecopy(AuthProfile existing, AuthProfileCredentials requested) {
        if (requested instanceof AuthProfileCredentials.ApiKey apiKey) {
            List<Provider> copying = providers
                .findByAuthProfileId(existing.environmentId(), existing.id())
                .stream()
                .filter(provider -> provider.connection().requiredApiKeyHeader() == null)
                .toList();
            // Without anything to copy, the stored bytes need no decryption.
            if (copying.isEmpty()) {
                return List.of();
            }
            var stored = readStored(existing);
            // When the header name is unchanged, nothing needs re-copying; a stored
            // credential that can't be read counts as changed.
            boolean unchanged =
                stored instanceof AuthProfileCredentials.ApiKey before &&
                apiKey.headerName().equalsIgnoreCase(before.headerName());
            return unchanged ? List.of() : copying;
        }
        return List.of();
    }

    /**
     * Propagates the change to each provider that {@link #providersToRecopy} selected and
     * merges their outcomes.
     */
    private ProviderPropagation recopy(Input input, List<Provider> copyingProviders) {
        // The sets merge outcomes across providers, dropping duplicates and keeping first-seen
        // order.
        var draftOnly = new LinkedHashSet<String>();
        var failed = new LinkedHashSet<String>();
        var credentialSyncOff = new LinkedHashSet<String>();
        for (Provider provider : copyingProviders) {
            ProviderPropagation reached = propagation.propagate(
                input.organizationId(),
                input.environmentId(),
                provider.id(),
                provider.slug(),
                input.actor().userId()
            );
            draftOnly.addAll(reached.draftOnly());
            failed.addAll(reached.failed());
            credentialSyncOff.addAll(reached.credentialSyncOff());
        }
        // With no providers to re-copy, all three lists are empty.
        return new ProviderPropagation(List.copyOf(draftOnly), List.copyOf(failed), List.copyOf(credentialSyncOff));
    }

    /**
     * Reads the stored credential for comparison; null when it can't be decrypted or
     * parsed, so the update itself is never refused for it.
     */
    private @Nullable AuthProfileCredentials readStored(AuthProfile profile) {
        try {
            String json = credentialEncryptor.decrypt(profile.encryptedCredentials());
            return objectMapper.readValue(json, AuthProfileCredentials.class);
        } catch (Exception e) {
            log.warn(
                "[AIM] Could not read stored credential '{}' to compare its details. Reason: {}",
                profile.id(),
                e.getClass().getName()
            );
            return null;
        }
    }

    private void audit(AuditContext context, AuthProfile existing, AuthProfile saved, Input input) {
        if (input.credentials() != null) {
            // A credential change always produces the rotation event, which then stands in for the
            // general update event.
            audit.rotated(context, existing, saved);
        } else if (!existing.equals(withOwnerAndUpdatedAtOf(existing, saved))) {
            // Member-by-member, because the caller may have set values the credential
            // already holds, which no audit trail should mistake for a change.
            audit.updated(context, existing, saved);
        }
        // The owner event is decided on its own, so it can accompany either a rotation or an
        // update event.
        if (!Objects.equals(existing.owner(), saved.owner())) {
            audit.ownerChanged(context, saved, existing.owner(), false);
        }
    }

    /**
     * The saved profile with the existing owner and update time, so that only the other
     * members are compared.
     */
    private static AuthProfile withOwnerAndUpdatedAtOf(AuthProfile existing, AuthProfile saved) {
        // The existing updatedAt is carried over so that the fresh timestamp alone never counts as
        // a change. The owner is carried over because it has its own event.
        return new AuthProfile(
            saved.id(),
            saved.environmentId(),
            saved.name(),
            saved.strategy(),
            saved.encryptedCredentials(),
            existing.owner(),
            saved.expiresAt(),
            saved.origin(),
            saved.createdAt(),
            existing.updatedAt(),
            saved.credentialsRotatedAt(),
            saved.serviceId()
        );
    }

    /**
     * {@code clearOwner} and {@code owner} are mutually exclusive.
     */
    private @Nullable String owner(Input input, @Nullable String stored) {
        if (input.clearOwner()) {
            if (input.owner() != null) {
                throw new ValidationDomainException(
                    "A credential's owner cannot be set and removed in the same request",
                    "credential.owner.invalid"
                );
            }
            return null;
        }
        if (input.owner() == null) {
            return stored;
        }
        // The stored owner is whatever the port resolves, which may differ from the requested
        // form.
        return owners.resolve(input.organizationId(), input.environmentId(), input.owner());
    }

    /**
     * A credential's service is immutable once set; a new binding is validated against
     * the credential's strategy.
     */
    private String bind(@Nullable String current, String requested, AuthProfileStrategy strategy) {
        // bind is only called with a serviceId that differs from the current one, so any current
        // value means a change was attempted.
        if (current != null) {
            throw new ValidationDomainException(
                "A credential's service cannot be changed once set. Create a new credential for another service.",
                "credential.serviceId.immutable"
            );
        }
        serviceBinding.validate(requested, strategy);
        return requested;
    }

    private String encryptCredentials(AuthProfileCredentials credentials) {
        try {
            return credentialEncryptor.encrypt(objectMapper.writeValueAsString(credentials));
        } catch (JsonProcessingException e) {
            // A serialization failure is surfaced as a validation error carrying a generic
            // message.
            throw new ValidationDomainException("Unable to store the credential", e);
        }
    }
}
