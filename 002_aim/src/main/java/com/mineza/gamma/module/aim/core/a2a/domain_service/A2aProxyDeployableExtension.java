package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtension;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * A2A's participation in the deployable lifecycle. After a rollback, the Gamma record is updated
 * from the restored APIM definition rather than replaced; a missing record means only that there
 * is nothing to restore.
 *
 * <p>A missing A2A definition for the API surfaces here as {@link A2aProxyNotFoundException}.
 */
@DomainService
@AllArgsConstructor
public class A2aProxyDeployableExtension implements DeployableKindExtension {

  private final ApimA2aProxyRepository apimSource;
  private final GammaA2aProxyRepository gammaRepository;

  @Override
  public DeployableKind kind() {
    return DeployableKind.A2A;
  }

  @Override
  public void afterRollback(String proxyId, ExecutionContext executionContext) {
    String environmentId = executionContext.getEnvironmentId();
    // A proxy without a Gamma record is neither adopted nor created by a rollback.
    if (gammaRepository.findById(proxyId, environmentId).isEmpty()) {
      // No Gamma record: nothing to restore.
      return;
    }
    // If the record exists but the definition is gone, this throws and the Gamma record keeps its
    // pre-rollback state.
    ResolvedA2aProxyDefinition restored = apimSource
      .findDefinition(proxyId, environmentId)
      .orElseThrow(() -> new A2aProxyNotFoundException(proxyId));
    gammaRepository.updateFromImport(proxyId, restored, environmentId);
  }
}
