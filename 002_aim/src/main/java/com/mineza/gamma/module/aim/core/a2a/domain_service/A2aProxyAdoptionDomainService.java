package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.shared.DuplicateEntityIds;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Materializes a Gamma {@link A2aProxyGammaRecord} for an APIM A2A proxy that has none yet. Every
 * field is taken from the deployed definition; the owner is the API's primary owner, or the
 * requesting user when none is found.
 */
@DomainService
@AllArgsConstructor
public class A2aProxyAdoptionDomainService {

  private final ApimA2aProxyRepository apimSource;
  private final GammaA2aProxyRepository gammaRepository;
  private final A2aProxyPrimaryOwnerPort primaryOwners;
  private final Clock clock;

  /**
   * @return the existing record when the host proxy is already imported, otherwise a freshly
   *     adopted one
   * @throws A2aProxyNotFoundException if no A2A proxy definition exists for the API in this
   *     environment
   */
  public A2aProxyGammaRecord ensureAdopted(String proxyId, ExecutionContext ctx, String userId) {
    String environmentId = ctx.getEnvironmentId();

    // An existing record is returned as is; it is not refreshed from the deployed definition.
    Optional<A2aProxyGammaRecord> existing = gammaRepository.findById(proxyId, environmentId);
    if (existing.isPresent()) {
      return existing.get();
    }

    ResolvedA2aProxyDefinition deployed = apimSource
      .findDefinition(proxyId, environmentId)
      .orElseThrow(() -> new A2aProxyNotFoundException(proxyId));

    // The requesting user becomes owner when no primary owner is found.
    String ownerId = primaryOwners
      .findPrimaryOwner(ctx.getOrganizationId(), proxyId)
      .map(A2aProxyDetail.PrimaryOwner::id)
      .orElse(userId);

    // proxyId serves as both the command's apiId and the record id. The timestamp comes from the
    // injected clock, so tests can fix it.
    return gammaRepository.save(
      new AdoptedProxy(proxyId, deployed),
      proxyId,
      availableEntityId(ProxyEntityId.A2A.fromNameOr(deployed.name(), proxyId), environmentId),
      environmentId,
      ctx.getOrganizationId(),
      ownerId,
      clock.instant()
    );
  }

  /**
   * Candidates are probed only against entity ids in the same environment; ids in other
   * environments do not block a candidate.
   */
  private String availableEntityId(String entityId, String environmentId) {
    return DuplicateEntityIds.nextAdoptable(
      entityId,
      candidate -> gammaRepository.existsByEntityId(candidate, environmentId)
    );
  }

  /**
   * Adapts a resolved APIM definition into the create-command shape. The definition supplies the
   * name, version, description, context path, targetUrl and upstreamAuth; the fields a definition
   * does not carry are supplied neutrally (no plans, no identity provider, not started).
   */
  private record AdoptedProxy(String apiId, ResolvedA2aProxyDefinition deployed) implements CreateA2aProxyCommand {
    /**
     * Each getter reads through to the resolved definition, so the command carries exactly the
     * deployed values.
     */
    @Override
    public String name() {
      return deployed.name();
    }

    @Override
    @Nullable
    public String version() {
      return deployed.version();
    }

    @Override
    @Nullable
    public String description() {
      return deployed.description();
    }

    @Override
    public String contextPath() {
      return deployed.contextPath();
    }

    @Override
    public String targetUrl() {
      return deployed.targetUrl();
    }

    @Override
    @Nullable
    public Map<String, Object> upstreamAuth() {
      return deployed.upstreamAuth();
    }

    /**
     * Adoption creates no plans and no identity provider, and requests no start; only the
     * definition's fields are taken over.
     */
    @Override
    public List<? extends CreateA2aProxyPlanCommand> plans() {
      return List.of();
    }

    @Override
    @Nullable
    public A2aIdentityProviderCommand identityProvider() {
      return null;
    }

    @Override
    public boolean start() {
      return false;
    }
  }
}
