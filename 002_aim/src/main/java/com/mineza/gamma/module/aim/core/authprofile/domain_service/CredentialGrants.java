package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Keeps the gateway's copy of a credential in line with the APIs that use it, when the credential is
 * created, edited or deleted in AIM.
 */
@DomainService
public class CredentialGrants {

  private static final Logger log = NodeLoggerFactory.getLogger(CredentialGrants.class);

  /** How far down a cause chain {@link #rootCause} walks. */
  private static final int MAX_CAUSE_DEPTH = 20;

  private final AuthProfileRepository profiles;
  private final CredentialGatewayApis gatewayApis;
  private final AuthProfileGatewayPort gateway;

  public CredentialGrants(AuthProfileRepository profiles, CredentialGatewayApis gatewayApis, AuthProfileGatewayPort gateway) {
    this.profiles = profiles;
    this.gatewayApis = gatewayApis;
    this.gateway = gateway;
  }

  /**
   * Publishes a profile to the gateway for every API granted it, or removes it from the gateway when
   * no API is granted it and the gateway still holds it.
   */
  public void publish(AuthProfile profile) {
    // With the gateway disabled, nothing is published or removed, and no API lookup is made.
    if (!gateway.enabled()) return;
    final Set<String> granted = grantedApiIds(profile);
    if (!granted.isEmpty()) {
      gateway.publish(profile, granted);
    } else if (gateway.holds(profile.environmentId(), profile.id())) {
      gateway.unpublish(profile.environmentId(), profile.id());
    }
  }

  /**
   * Publishes after a save, best effort: a failure is logged and left to the gateway sync.
   */
  public void publishAfterSave(AuthProfile profile) {
    try {
      publish(profile);
    } catch (RuntimeException e) {
      // Logs the root cause's class but not the stack trace. unpublishAfterDelete logs the full
      // exception.
      log.warn(
        "[AIM] Could not publish credential '{}' to the gateway; the gateway sync will. Reason: {} (root cause: {})",
        profile.id(),
        e.getMessage(),
        rootCause(e).getClass().getName()
      );
    }
  }

  /**
   * Removes a deleted credential from the gateway, best effort: a failure is logged and left to the
   * gateway sync.
   */
  public void unpublishAfterDelete(AuthProfile profile) {
    if (!gateway.enabled()) return;
    try {
      gateway.unpublish(profile.environmentId(), profile.id());
    } catch (RuntimeException e) {
      log.warn("[AIM] Could not remove credential '{}' from the gateway; the gateway sync will. Reason: {}", profile.id(), e.getMessage(), e);
    }
  }

  /**
   * The deepest cause of an exception, stopping at a self-referencing cause and after
   * {@link #MAX_CAUSE_DEPTH} steps.
   */
  private static Throwable rootCause(Throwable e) {
    Throwable cause = e;
    // Also stops when a throwable is its own cause, so the loop ends. For a chain A→B→C this
    // returns C, and after 20 steps it returns whatever cause it has reached.
    for (int depth = 0; depth < MAX_CAUSE_DEPTH && cause.getCause() != null && cause.getCause() != cause; depth++) {
      cause = cause.getCause();
    }
    return cause;
  }

  /**
   * Every API id a credential must be granted on.
   */
  public Set<String> grantedApiIds(AuthProfile profile) {
    // Copied so the caller always gets an unmodifiable set. Set.copyOf throws on a null set or
    // null elements.
    return Set.copyOf(gatewayApis.apiIdsUsing(profile.environmentId(), profile.id()));
  }

  /**
   * Publishes each of the given credentials again, skipping those that no longer exist.
   *
   * @param environmentId the environment that owns the credentials
   * @param credentialIds the credentials to publish again
   */
  public void resync(String environmentId, Set<UUID> credentialIds) {
    // Ids with no stored profile are skipped silently. Unlike publishAfterSave, failures are not
    // caught, so an exception on one credential leaves the rest unpublished.
    if (!gateway.enabled()) return;
    for (UUID credentialId : credentialIds) {
      profiles
        .findById(environmentId, credentialId)
        .ifPresent(this::publish);
    }
  }
}
