package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

/**
 * Resolves stored credentials: to the {@link AuthProfileRef} a consumer records, and to the
 * decrypted {@link SecretMaterial} applied at runtime.
 */
@DomainService
@RequiredArgsConstructor
public class AuthProfileLookupDomainService {

  private static final Logger log = NodeLoggerFactory.getLogger(AuthProfileLookupDomainService.class);

  private final AuthProfileRepository repository;
  private final CredentialEncryptor credentialEncryptor;
  private final ObjectMapper objectMapper;

  /**
   * Checks that a stored credential exists and returns the reference to record.
   *
   * @throws AuthProfileNotFoundException when the id resolves to nothing
   */
  public AuthProfileRef validate(String environmentId, UUID id) {
    // The lookup is keyed by environment and id together. Nothing is decrypted here; only the
    // reference is built.
    AuthProfile profile = repository.findById(environmentId, id).orElseThrow(() -> new AuthProfileNotFoundException(id));
    return refOf(profile);
  }

  /**
   * Resolves a stored credential to its decrypted material.
   *
   * @throws AuthProfileNotFoundException when the id resolves to nothing
   */
  public SecretMaterial material(AuthProfileRef ref) {
    // Looked up again from the ref, so a ref whose profile has since been deleted fails with not
    // found.
    AuthProfile profile = repository.findById(ref.environmentId(), ref.id())
      .orElseThrow(() -> new AuthProfileNotFoundException(ref.id()));
    // Decrypts on every call, since nothing is cached here.
    return materialOf(credentialsOf(profile));
  }

  /**
   * Turns candidate credentials into material, after validating them against the stored profile's
   * strategy. Nothing is stored.
   */
  public SecretMaterial candidateMaterial(AuthProfileRef ref, AuthProfileCredentials candidate) {
    AuthProfile profile = repository.findById(ref.environmentId(), ref.id())
      .orElseThrow(() -> new AuthProfileNotFoundException(ref.id()));
    // Validated against the stored strategy and not the candidate's own kind, so a candidate of
    // another kind is refused.
    AuthProfileCredentialsValidator.validate(profile.strategy(), candidate);
    // Material comes from the candidate alone. The stored secret is not decrypted on this path.
    return materialOf(candidate);
  }

  /**
   * Static and needs no repository, so a caller already holding a profile can build a ref without
   * a lookup.
   */
  public static AuthProfileRef refOf(AuthProfile profile) {
    return new AuthProfileRef(
      profile.id(),
      profile.environmentId(),
      profile.name(),
      profile.strategy(),
      profile.origin(),
      profile.expiresAt(),
      profile.serviceId()
    );
  }

  /** Maps each credential kind to the matching {@link SecretMaterial}. */
  private static SecretMaterial materialOf(AuthProfileCredentials credentials) {
    // An exhaustive pattern switch with no default, so a new credential kind must be mapped here
    // before this compiles.
    return switch (credentials) {
      case AuthProfileCredentials.Bearer bearer -> new SecretMaterial.Bearer(bearer.token());
      case AuthProfileCredentials.ApiKey apiKey -> new SecretMaterial.ApiKey(apiKey.headerName(), apiKey.value());
      case AuthProfileCredentials.Basic basic -> new SecretMaterial.Basic(basic.username(), basic.password());
      case AuthProfileCredentials.ServiceAccount serviceAccount -> new SecretMaterial.ServiceAccount(serviceAccount.serviceAccountKey());
      case AuthProfileCredentials.OAuth2ClientCredentials oauth -> new SecretMaterial.OAuth2ClientCredentials(
        oauth.tokenUrl(),
        oauth.clientId(),
        oauth.clientSecret(),
        oauth.scopes(),
        oauth.audience()
      );
    };
  }

  /** Decrypts and reads a profile's stored credentials. */
  private AuthProfileCredentials credentialsOf(AuthProfile profile) {
    final String json;
    try {
      json = credentialEncryptor.decrypt(profile.encryptedCredentials());
    } catch (IllegalStateException | IllegalArgumentException e) {
      // Decrypt failures keep the full exception in the log. Read failures below log only the
      // exception type.
      log.error("Unable to decrypt auth profile credentials for profile={}", profile.id(), e);
      // Both failures surface as ValidationDomainException with the cause attached, so callers
      // handle one exception type.
      throw new ValidationDomainException("Unable to decrypt the stored credential", e);
    }
    try {
      // The JSON decides which credential kind comes back. It is not compared with the profile's
      // stored strategy here.
      return objectMapper.readValue(json, AuthProfileCredentials.class);
    } catch (JsonProcessingException e) {
      // The parser's message can quote the decrypted content, so only the error type is logged.
      log.error("Unable to read auth profile credentials for profile={} ({})", profile.id(), e.getClass().getName());
      throw new ValidationDomainException("Unable to read the stored credential", e);
    }
  }
}
