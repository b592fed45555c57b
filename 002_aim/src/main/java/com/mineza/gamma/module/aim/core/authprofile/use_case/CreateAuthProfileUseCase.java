/*
 * Builds and stores a new auth profile for an environment from a create request. execute reads the
 * clock once, validates the input, resolves the owner, serializes and encrypts the credentials,
 * and then saves. Only the profile the repository returns is handed to the grants publisher, the
 * audit port and the caller. Every validation and the owner resolution run before the save, so a
 * rejected request leaves nothing stored or published.
 */
package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileCredentialsValidator;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileValidator;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialServiceBinding;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.RequestedOwner;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialAuditPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialOwnerPort;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Creates an auth profile for an environment. */
@UseCase
public class CreateAuthProfileUseCase {
    private final AuthProfileRepository repository;
    private final CredentialEncryptor credentialEncryptor;
    private final ObjectMapper objectMapper;
    private final Clock clock;
    private final CredentialGrants grants;
    private final CredentialServiceBinding serviceBinding;
    private final CredentialOwnerPort owners;
    private final CredentialAuditPort audit;

    public CreateAuthProfileUseCase(
        AuthProfileRepository repository,
        CredentialEncryptor credentialEncryptor,
        ObjectMapper objectMapper,
        Clock clock,
        CredentialGrants grants,
        CredentialServiceBinding serviceBinding,
        CredentialOwnerPort owners,
        CredentialAuditPort audit
    ) {
        this.repository = repository;
        this.credentialEncryptor = credentialEncryptor;
        this.objectMapper = objectMapper;
        this.clock = clock;
        this.grants = grants;
        this.serviceBinding = serviceBinding;
        this.owners = owners;
        this.audit = audit;
    }

    public record Input(
        String organizationId,
        String environmentId,
        String name,
        AuthProfileStrategy strategy,
        AuthProfileCredentials credentials,
        String creator,
        @Nullable RequestedOwner owner,
        @Nullable Instant expiresAt,
        @Nullable AuthProfileOrigin origin,
        @Nullable String serviceId
    ) {}

    public record Output(AuthProfile profile) {}

    public Output execute(Input input) {
        // One instant serves both expiry validation and the two timestamp slots of the new
        // profile, so these values agree exactly.
        Instant now = clock.instant();
        validate(input, now);

        // A requested owner goes through CredentialOwnerPort, which may throw before anything is
        // saved; without one, the creator string is stored unchanged as owner.
        String owner = input.owner() == null
            ? input.creator()
            : owners.resolve(input.organizationId(), input.environmentId(), input.owner());

        // A fresh random UUID identifies the profile, and the name is trimmed only here, after
        // validation has seen the raw input.
        AuthProfile authProfile = new AuthProfile(
            UUID.randomUUID(),
            input.environmentId(),
            input.name().trim(),
            input.strategy(),
            encryptCredentials(input.credentials()),
            owner,
            input.expiresAt(),
            input.origin(),
            now,
            now,
            null,
            input.serviceId()
        );

        // Persist first, then publish.
        AuthProfile saved = repository.save(authProfile);
        // Publishing takes the repository's returned instance, so the gateway receives the
        // persisted state rather than the locally built object.
        grants.publishAfterSave(saved);

        AuditContext context = new AuditContext(input.organizationId(), input.environmentId(), input.creator());
        audit.created(context, saved);
        // Created on someone else's behalf: record the owner change.
        if (!Objects.equals(input.creator(), saved.owner())) {
            audit.ownerChanged(context, saved, null, true);
        }
        return new Output(saved);
    }

    /**
     * The name, credential-shape and expiry checks run in order, then the service binding check
     * runs only when a service id is given; any of them throws to stop creation.
     */
    private void validate(Input input, Instant now) {
        AuthProfileValidator.validateName(input.name());
        AuthProfileCredentialsValidator.validate(input.strategy(), input.credentials());
        AuthProfileValidator.validateExpiration(input.expiresAt(), now);
        if (input.serviceId() != null) {
            serviceBinding.validate(input.serviceId(), input.strategy());
        }
    }

    /**
     * The credentials are serialized to JSON with the shared ObjectMapper and that string is
     * encrypted; a serialization failure surfaces as ValidationDomainException carrying the cause.
     */
    private String encryptCredentials(AuthProfileCredentials credentials) {
        try {
            return credentialEncryptor.encrypt(objectMapper.writeValueAsString(credentials));
        } catch (JsonProcessingException e) {
            throw new ValidationDomainException("Unable to store the credential", e);
        }
    }
}
