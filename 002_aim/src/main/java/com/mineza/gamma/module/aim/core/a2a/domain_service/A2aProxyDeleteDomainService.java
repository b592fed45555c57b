package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Stops, deletes the APIM API and removes the Gamma record of an A2A proxy. */
@DomainService
@AllArgsConstructor
public class A2aProxyDeleteDomainService {

  private static final Logger log = NodeLoggerFactory.getLogger(A2aProxyDeleteDomainService.class);

  private final ApimA2aWriterPort apimWriter;
  private final GammaA2aProxyRepository gammaA2aProxyRepository;

  /**
   * Stops the APIM API when running, deletes it and removes the Gamma record. A failed APIM
   * deletion is logged and the Gamma record is removed anyway.
   *
   * @throws A2aProxyNotFoundException if {@code liveStatus} is null
   */
  public void delete(String proxyId, @Nullable A2aStatus liveStatus, ExecutionContext ctx, String userId) {
    // A null status is treated as not found, before any APIM call.
    if (liveStatus == null) {
      throw new A2aProxyNotFoundException(proxyId);
    }

    // A running API is stopped before it is deleted.
    if (liveStatus == A2aStatus.RUNNING) {
      // Stop runs outside the try, so a stop failure propagates. Then neither the APIM API nor the
      // Gamma record is deleted.
      apimWriter.stopApi(proxyId, ctx, userId);
    }
    try {
      apimWriter.deleteApi(proxyId, ctx, userId);
    } catch (Exception e) {
      log.warn(
        "[AIM] APIM API deletion failed for A2A proxy '{}'; continuing to remove Gamma record. Reason: {}",
        proxyId,
        e.getMessage(),
        e
      );
    }

    // Only the record in the context's environment is removed.
    gammaA2aProxyRepository.deleteById(proxyId, ctx.getEnvironmentId());
  }
}
