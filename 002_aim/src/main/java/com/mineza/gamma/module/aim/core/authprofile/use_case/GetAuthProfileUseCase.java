/*
 * Loads one auth profile by environment and id and pairs it with a view of its decrypted
 * credentials. The stored ciphertext is decrypted, parsed from JSON into AuthProfileCredentials
 * and turned into a credential context. When any of those steps fails, the profile is still
 * returned, with a null context.
 */
package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentialContext;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;

import io.gravitee.apim.core.UseCase;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Reads a single auth profile, decrypting its credentials to build their context. */
@UseCase
public class GetAuthProfileUseCase {
    private static final Logger log = NodeLoggerFactory.getLogger(GetAuthProfileUseCase.class);
    private final AuthProfileRepository repository;
    private final CredentialEncryptor credentialEncryptor;
    private final ObjectMapper objectMapper;

    public GetAuthProfileUseCase(AuthProfileRepository repository, CredentialEncryptor credentialEncryptor, ObjectMapper objectMapper) {
        this.repository = repository;
        this.credentialEncryptor = credentialEncryptor;
        this.objectMapper = objectMapper;
    }

    public record Input(String environmentId, UUID id) {}

    /**
     * credentialContext is null when reading the credentials failed, while profile is always
     * present.
     */
    public record Output(AuthProfile profile, @Nullable AuthProfileCredentialContext credentialContext) {}

    public Output execute(Input input) {
        // An unknown id throws AuthProfileNotFoundException, so decryption is attempted only for a
        // found profile.
        AuthProfile authProfile = repository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new AuthProfileNotFoundException(input.id()));
        return new Output(authProfile, contextOf(authProfile));
    }

    // Decryption is best-effort: a failure degrades the view to "no credential context"
    // rather than failing the whole read of the profile.
    private @Nullable AuthProfileCredentialContext contextOf(AuthProfile authProfile) {
        try {
            // This reverses the create path: the stored string is decrypted back to JSON and then
            // read as AuthProfileCredentials.
            String json = credentialEncryptor.decrypt(authProfile.encryptedCredentials());
            return AuthProfileCredentialContext.from(objectMapper.readValue(json, AuthProfileCredentials.class));
        } catch (Exception e) {
            log.warn("Unable to read auth profile credentials for profile={}; returning no credential context", authProfile.id(), e);
            return null;
        }
    }
}
