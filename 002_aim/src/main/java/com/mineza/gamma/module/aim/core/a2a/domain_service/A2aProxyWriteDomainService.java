package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableResponseTemplatesPort;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Write-path domain service for A2A proxies.
 *
 * <p>Orchestrates across {@link ApimA2aWriterPort} (the APIM lifecycle) and
 * {@link GammaA2aProxyRepository} (the Gamma-owned metadata row): the APIM API is created before the
 * Gamma row, and if the remaining APIM configuration or the Gamma row cannot be recorded, the
 * just-created APIM API is rolled back (stopped if it was started, then deleted). The Gamma row is
 * persisted last.
 */
@DomainService
@AllArgsConstructor
public class A2aProxyWriteDomainService {

  /**
   * Logger used only when a rollback delete fails, so an orphaned APIM API leaves a trace.
   */
  private static final Logger log = NodeLoggerFactory.getLogger(A2aProxyWriteDomainService.class);

  private final ApimA2aWriterPort apimWriter;
  private final A2aProxyPlanWriteDomainService planWriter;
  private final GammaA2aProxyRepository gammaA2aProxyRepository;
  private final ApimDeployableResponseTemplatesPort apimDeployableResponseTemplatesPort;

  /**
   * Creates the APIM API, its response templates (if any), declares the requested identity provider,
   * creates and publishes its plans, makes it public, optionally starts it, then records the Gamma
   * metadata row.
   *
   * <p>A failure while configuring the API rolls the API back. A failure to start it is not fatal:
   * the Gamma row is still recorded.
   *
   * @param command the validated write-time input; never {@code null}
   * @param ctx     the acting execution context; never {@code null}
   * @param userId  the id of the acting APIM user
   * @param now     the creation instant recorded on the Gamma row
   * @return the persisted Gamma metadata record; never {@code null}
   */
  public A2aProxyGammaRecord create(
    CreateA2aProxyCommand command,
    ExecutionContext ctx,
    String userId,
    Instant now
  ) {
    // Derived before any APIM call, so an exception here leaves nothing in APIM to undo.
    final String entityId = ProxyEntityId.A2A.fromName(command.name());

    // Stays null until createApi returns; internalStart turns true only after a successful start,
    // so a later rollback knows whether to stop first.
    ApimA2aWriterPort.CreatedApi api = null;
    boolean internalStart = false;
    try {
      api = apimWriter.createApi(command, ctx, userId);
    } catch (RuntimeException e) {
      // No API id exists yet, so this rollback is a no-op; the original exception is rethrown
      // unchanged.
      rollback(null, false, ctx, userId, e);
      throw e;
    }

    try {
      // An empty template list skips the port call entirely.
      if (!command.responseTemplates().isEmpty()) {
        apimDeployableResponseTemplatesPort.replace(api.apiId(), command.responseTemplates(), ctx, userId);
      }
      declareIdentityProvider(api.apiId(), command.identityProvider(), ctx, userId);
      planWriter.createAndPublishAll(api.apiId(), command.plans(), ctx, userId);
      apimWriter.setVisibilityPublic(api.apiId(), ctx, userId);
    } catch (RuntimeException e) {
      // Passes false because start has not been attempted at this point.
      rollback(api.apiId(), false, ctx, userId, e);
      throw e;
    }

    if (command.start()) {
      try {
        apimWriter.startApi(api.apiId(), ctx, userId);
        // Set only after startApi returns, so a failed start is never stopped during rollback.
        internalStart = true;
      } catch (RuntimeException e) {
        // Non-fatal: do not roll back — the API exists and is configured. Persist the Gamma
        // row so the user still sees the proxy and can retry the start action.
      }
    }

    try {
      return gammaA2aProxyRepository.save(
        command,
        api.apiId(),
        entityId,
        ctx.getEnvironmentId(),
        ctx.getOrganizationId(),
        userId,
        now
      );
    } catch (RuntimeException e) {
      // Uses the recorded start flag, so an API that did start is stopped before it is deleted.
      rollback(api.apiId(), internalStart, ctx, userId, e);
      throw e;
    }
  }

  /**
   * Dispatches the optional identity-provider declaration to the matching APIM auth-resource attach
   * method. No-op when {@code null}.
   */
  private void declareIdentityProvider(
    String apiId,
    @Nullable A2aIdentityProviderCommand identityProvider,
    ExecutionContext ctx,
    String userId
  ) {
    if (identityProvider == null) {
      return;
    }
    // Exhaustive over the sealed interface with no default branch, so a new variant without an arm
    // fails compilation.
    switch (identityProvider) {
      case A2aIdentityProviderCommand.Generic generic -> apimWriter.attachGenericOAuthResource(
        apiId,
        generic.configuration(),
        ctx,
        userId
      );
      case A2aIdentityProviderCommand.Auth0 auth0 -> apimWriter.attachAuth0Resource(
        apiId,
        auth0.configuration(),
        ctx,
        userId
      );
    }
  }

  /**
   * Best-effort compensation: undoes whatever the create flow had reached when the failure occurred.
   * Skips {@code stopApi} when {@code apiStarted} is {@code false}. A {@code stopApi} failure is folded
   * into {@code origin} as a suppressed exception and {@code deleteApi} still runs; a {@code deleteApi}
   * failure is logged and suppressed too. The API-less case ({@code apiId == null}) is a no-op.
   */
  private void rollback(
    @Nullable String apiId,
    boolean apiStarted,
    ExecutionContext ctx,
    String userId,
    RuntimeException origin
  ) {
    if (apiId == null) {
      return;
    }
    if (apiStarted) {
      try {
        apimWriter.stopApi(apiId, ctx, userId);
      } catch (RuntimeException stopFailure) {
        // A stop failure does not skip the delete below; the caller sees it as suppressed on the
        // rethrown origin.
        origin.addSuppressed(stopFailure);
      }
    }
    try {
      apimWriter.deleteApi(apiId, ctx, userId);
    } catch (RuntimeException deleteFailure) {
      log.error(
        "[AIM] Rollback of A2A proxy API '{}' failed after a creation error; it may still exist in APIM and, if an" +
          " identityProvider was supplied, still carries its OAuth2 client secret. Delete it manually." +
          " Original failure: {}",
        apiId,
        origin.getMessage(),
        deleteFailure
      );
      // Attached after logging, so the exception the caller rethrows carries both the delete
      // failure and any stop failure.
      origin.addSuppressed(deleteFailure);
    }
  }
}
