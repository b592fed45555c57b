/*
 * Both updateFromImport and preview go through prepare. prepare validates the envelope with plans
 * ignored, using the import service's own pipeline, and rejects a proxy that has no Gamma record
 * before anything is written. The update then writes the resolved definition to APIM and keeps the
 * definition that call returns. Next it writes the same name, description, context path, target
 * URL and upstream auth to Gamma. If the Gamma write fails, the kept definition is sent back to
 * APIM and the original exception is rethrown; if it succeeds, the record is re-read and returned.
 */
package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.exception.InvalidA2aProxyRequestException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyImportPreview;
import com.mineza.gamma.module.aim.core.a2a.model.ImportA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * Applies an exported envelope onto an existing A2A proxy, by delegation.
 *
 * <p>Only the definition is applied; the envelope's plans are ignored. The APIM
 * API is updated first, then the Gamma record; if the Gamma write fails, the
 * APIM API is restored to its previous definition.</p>
 */
@DomainService
@AllArgsConstructor
public class A2aProxyImportUpdateDomainService {

  private static final Logger log = NodeLoggerFactory.getLogger(A2aProxyImportUpdateDomainService.class);

  /**
   * Used only for readAndValidate, so an envelope applied to an existing proxy is checked the same
   * way as one imported as a new proxy.
   */
  private final A2aProxyImportDomainService importDomainService;

  private final ApimA2aWriterPort apimWriter;

  private final GammaA2aProxyRepository gammaRepository;

  public A2aProxyGammaRecord updateFromImport(String apiId, String envelopeJson, ExecutionContext ctx, String userId) {
    String environmentId = ctx.getEnvironmentId();
    // Runs before any write, so a bad envelope or a proxy unknown to Gamma fails with APIM and
    // Gamma both untouched.
    ImportA2aProxyCommand command = prepare(apiId, envelopeJson, environmentId);

    ResolvedA2aProxyDefinition forward = ResolvedA2aProxyDefinition.from(command);
    // The returned definition is held as the restore point and re-applied through this same call
    // if the Gamma write fails.
    ResolvedA2aProxyDefinition rollback = apimWriter.updateA2aProxyFromImport(apiId, forward, ctx, userId);
    try {
      gammaRepository.updateFromImport(
        apiId,
        forward.name(),
        forward.description(),
        forward.contextPath(),
        forward.targetUrl(),
        forward.upstreamAuth(),
        environmentId
      );
    } catch (RuntimeException e) {
      // Nested so that a failed restore is logged and attached to the Gamma error instead of
      // replacing it.
      try {
        apimWriter.updateA2aProxyFromImport(apiId, rollback, ctx, userId);
      } catch (RuntimeException rollbackEx) {
        log.error(
          "[AIM] Rollback of A2A proxy API '{}' failed after the import update error; the deployed API carries the " +
          "imported definition while the Gamma record still describes the previous one. Original failure: {}",
          apiId,
          e.getMessage(),
          rollbackEx
        );
        e.addSuppressed(rollbackEx);
      }
      throw e;
    }

    // Re-read so the caller gets the stored record; prepare already found it, so an absence here
    // means it was removed in between.
    return gammaRepository.findById(apiId, environmentId).orElseThrow(() -> new A2aProxyNotFoundException(apiId));
  }

  /**
   * Preview of {@link #updateFromImport}: read and validate like the real
   * update, check that the proxy has a Gamma record, and summarize what would
   * be applied.
   */
  public A2aProxyImportPreview preview(String apiId, String envelopeJson, ExecutionContext ctx) {
    return A2aProxyImportPreview.of(prepare(apiId, envelopeJson, ctx.getEnvironmentId()));
  }

  private ImportA2aProxyCommand prepare(String apiId, String envelopeJson, String environmentId) {
    ImportA2aProxyCommand command = importDomainService.readAndValidate(envelopeJson, PlanRecovery.IGNORED);

    // Only presence matters here; the found record itself is discarded.
    gammaRepository
      .findById(apiId, environmentId)
      .orElseThrow(() ->
        new InvalidA2aProxyRequestException(
          "This A2A proxy was not created in AI Management, so a file cannot be applied to it. " +
          "Import the file as a new proxy instead."
        )
      );
    return command;
  }
}
