package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.InvalidA2aProxyRequestException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DuplicatedApi;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableApimDuplicatorPort;
import com.mineza.gamma.module.aim.core.shared.DuplicateEntityIds;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * Duplicates an AI Management A2A proxy.
 *
 * <p>The APIM API is copied with the requested field filtering, then the Gamma
 * record is copied under a new entity id and context path. If the Gamma write
 * fails, the copied record and the copied APIM API are removed again.</p>
 */
@DomainService
@AllArgsConstructor
public class A2aProxyDuplicateDomainService {

  private static final Logger log = NodeLoggerFactory.getLogger(A2aProxyDuplicateDomainService.class);

  private final DeployableApimDuplicatorPort duplicator;

  private final ApimA2aWriterPort apimWriter;

  private final GammaA2aProxyRepository gammaRepository;

  private final Clock clock;

  /**
   * The source must have a Gamma record, and the copy runs APIM first, then Gamma. When the Gamma
   * write fails, the new record (if this call created it) and the APIM copy are removed, and the
   * original exception is rethrown.
   */
  public A2aProxyGammaRecord duplicate(
    String sourceApiId,
    DuplicateDeployableCommand command,
    ExecutionContext ctx,
    String userId
  ) {
    String environmentId = ctx.getEnvironmentId();

    // Looked up before the APIM copy, so a proxy without a Gamma record is rejected before
    // anything is created.
    A2aProxyGammaRecord source = gammaRepository
      .findById(sourceApiId, environmentId)
      .orElseThrow(() ->
        new InvalidA2aProxyRequestException(
          "This A2A proxy was not created in AI Management, so there is no definition to duplicate. " +
          "Export it and import the file instead."
        )
      );

    DuplicatedApi duplicated = duplicator.duplicate(
      sourceApiId,
      command.contextPath(),
      command.version(),
      command.filteredFields().stream().map(Enum::name).toList(),
      ctx
    );

    // Checked before the write, so the compensating delete only removes a
    // record this call created. It stays true when the check itself fails.
    boolean recordAlreadyThere = true;

    try {
      recordAlreadyThere = gammaRepository.findById(duplicated.apiId(), environmentId).isPresent();
      // The entity id and timestamp are computed inside the try, so a failure in the collision
      // check also triggers the cleanup.
      return gammaRepository.duplicate(
        sourceApiId,
        duplicated.apiId(),
        nextAvailableEntityId(source, environmentId),
        duplicated.contextPath(),
        environmentId,
        ctx.getOrganizationId(),
        userId,
        clock.instant()
      );
    } catch (RuntimeException e) {
      if (!recordAlreadyThere) {
        removeCopiedRecord(duplicated.apiId(), environmentId, e);
      }
      // The APIM copy is deleted in every failure case, after the Gamma record, whether or not
      // that record existed beforehand.
      rollback(duplicated.apiId(), ctx, userId, e);
      // The original failure is rethrown even when cleanup succeeds; cleanup failures ride along
      // as suppressed exceptions.
      throw e;
    }
  }

  private void removeCopiedRecord(String apiId, String environmentId, RuntimeException origin) {
    try {
      gammaRepository.deleteById(apiId, environmentId);
    } catch (RuntimeException cleanupEx) {
      log.error(
        "[AIM] Could not remove the Gamma record of duplicated A2A proxy '{}' after the duplicate failed; " +
        "delete it manually, it carries the source proxy's credentials. Original failure: {}",
        apiId,
        origin.getMessage(),
        cleanupEx
      );
      // Attached as suppressed so the caller still sees the original failure as the cause, with
      // the cleanup failure next to it.
      origin.addSuppressed(cleanupEx);
    }
  }

  /**
   * Derived from the source proxy's entity id (or its name when it has none),
   * collision-checked against existing Gamma records.
   */
  private String nextAvailableEntityId(A2aProxyGammaRecord source, String environmentId) {
    String base = source.entityId() != null ? source.entityId() : ProxyEntityId.A2A.fromName(source.name());
    return DuplicateEntityIds.nextAvailable(base, candidate -> gammaRepository.existsByEntityId(candidate, environmentId));
  }

  private void rollback(String apiId, ExecutionContext ctx, String userId, RuntimeException origin) {
    try {
      apimWriter.deleteApi(apiId, ctx, userId);
    } catch (RuntimeException rollbackEx) {
      log.error(
        "[AIM] Rollback of duplicated A2A proxy API '{}' failed after the intent write error; it may still exist " +
        "in APIM and carries the source proxy's credentials. Delete it manually. Original failure: {}",
        apiId,
        origin.getMessage(),
        rollbackEx
      );
      origin.addSuppressed(rollbackEx);
    }
  }
}
