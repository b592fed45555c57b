package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyListCriteria;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.a2a.model.DeclaredResources;
import com.mineza.gamma.module.aim.core.a2a.port.repository.A2aProxyCriteria;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApiAccessControlPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApimPlanSourcePort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxySearchCriteria;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxySearchPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.common.data.domain.Page;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A2A Proxy lookup domain service.
 *
 * <p>List merges the management metadata (contextPath, targetUrl) from Gamma's
 * record by id. Detail additionally resolves the connection URL from the
 * proxy's context path and reads the plans from APIM.</p>
 *
 * <p>Visibility is resolved here: callers pass the {@code isAdmin} flag, and a
 * non-admin caller needs the proxy among its accessible APIs. A proxy the
 * caller may not see is answered as absent.</p>
 */
@DomainService
@AllArgsConstructor
public class A2aProxyLookupDomainService {

  private static final Logger log = NodeLoggerFactory.getLogger(A2aProxyLookupDomainService.class);

  private final ApimA2aProxyRepository apimSource;

  private final GammaA2aProxyRepository gammaSource;

  private final A2aApiAccessControlPort apiAccessControl;

  private final A2aApimPlanSourcePort apimPlanSource;

  private final A2aConnectionUrlDomainService connectionUrlDomainService;

  private final A2aProxySearchPort searchPort;

  /**
   * Lists the A2A proxies the caller can see: through the search port when the
   * filters require it, otherwise through a plain repository query. The Gamma
   * management metadata is merged per page.
   */
  public Page<A2aProxy> search(ExecutionContext ctx, boolean isAdmin, String userId, int page, int perPage, A2aProxyListCriteria filters) {
    Set<String> accessibleIds = accessibleIds(ctx, isAdmin, userId);
    // Empty: the caller can see no proxy, so zero rows. null = admin: no filter.
    if (accessibleIds != null && accessibleIds.isEmpty()) {
      return emptyPage(page);
    }
    Page<A2aProxy> apimPage;
    // Only the search port gets the text query and status filter. The plain query filters by
    // environment and accessible ids alone.
    if (filters.requiresSearch()) {
      apimPage = searchPort.search(ctx, isAdmin, userId, page, perPage, new A2aProxySearchCriteria(filters.query(), accessibleIds, filters.status()));
    } else {
      A2aProxyCriteria criteria = new A2aProxyCriteria(ctx.getEnvironmentId(), accessibleIds);
      apimPage = apimSource.search(criteria, page, perPage);
    }
    return enrichWithGamma(apimPage, ctx.getEnvironmentId());
  }

  public Optional<A2aProxyDetail> findById(ExecutionContext ctx, boolean isAdmin, String userId, String id) {
    if (!hasAccess(ctx, isAdmin, userId, id)) {
      return Optional.empty();
    }

    String environmentId = ctx.getEnvironmentId();
    return apimSource
      .findById(id, environmentId)
      .map(apim -> {
        A2aProxyDetail merged = A2aProxyReadModelMapper.mergeDetail(
          apim,
          gammaSource.findById(id, environmentId).orElse(null)
        );
        // Resolved from the merged context path, so Gamma's value wins over APIM's.
        String connectionUrl = connectionUrlDomainService.resolveConnectionUrl(ctx, merged.contextPath());
        // Plan read failures degrade to an empty list here, unlike findPlans, which lets them
        // propagate.
        List<A2aProxyPlan> plans = loadPlans(id, environmentId);
        return merged.withConnectionUrl(connectionUrl).withPlans(plans);
      });
  }

  private static Page<A2aProxy> emptyPage(int page) {
    // Zero rows and a zero total; the requested page number is echoed back.
    return new Page<>(List.of(), page, 0, 0L);
  }

  private Page<A2aProxy> enrichWithGamma(Page<A2aProxy> apimPage, String environmentId) {
    // Skips the Gamma lookup when the page is empty.
    if (apimPage.getContent().isEmpty()) {
      return apimPage;
    }
    List<String> ids = apimPage.getContent().stream().map(A2aProxy::id).toList();
    Map<String, A2aProxyGammaRecord> gammaById = gammaSource
      .findByIds(ids, environmentId)
      .stream()
      .collect(Collectors.toMap(A2aProxyGammaRecord::id, Function.identity()));
    // A proxy with no Gamma record maps to null and is returned unchanged.
    return apimPage.map(proxy -> A2aProxyReadModelMapper.enrichListItem(proxy, gammaById.get(proxy.id())));
  }

  /**
   * The A2A proxy's plans, read from APIM.
   *
   * @return the plans, or empty when the proxy does not exist / is not visible
   */
  public Optional<List<A2aProxyPlan>> findPlans(ExecutionContext ctx, boolean isAdmin, String userId, String id) {
    if (!isVisible(ctx, isAdmin, userId, id)) {
      return Optional.empty();
    }
    // Errors from the plan source propagate; there is no fallback to an empty list here.
    return Optional.of(apimPlanSource.findPlansByA2aProxyId(id, ctx.getEnvironmentId()));
  }

  /**
   * Whether the caller may see the A2A proxy: {@link #hasAccess} intersected
   * with APIM presence in the environment, the same two-part check
   * {@link #findById} applies.
   */
  public boolean isVisible(ExecutionContext ctx, boolean isAdmin, String userId, String id) {
    // The access check runs first, so a denied caller never triggers the APIM lookup.
    return hasAccess(ctx, isAdmin, userId, id) && apimSource.findById(id, ctx.getEnvironmentId()).isPresent();
  }

  /**
   * The resource names declared by the A2A proxy's definition: a not-visible
   * proxy answers {@link DeclaredResources.ProxyNotVisible}, an unreadable
   * definition {@link DeclaredResources.DefinitionUnreadable}.
   */
  public DeclaredResources findDeclaredResources(ExecutionContext ctx, boolean isAdmin, String userId, String id) {
    if (!isVisible(ctx, isAdmin, userId, id)) {
      return new DeclaredResources.ProxyNotVisible();
    }
    // An empty result from the repository means the definition could not be read. This is kept
    // distinct from a proxy the caller cannot see.
    return apimSource
      .findDeclaredResourceNames(id, ctx.getEnvironmentId())
      .<DeclaredResources>map(DeclaredResources.Names::new)
      .orElseGet(DeclaredResources.DefinitionUnreadable::new);
  }

  /**
   * A single plan of the A2A proxy, empty when the proxy is not visible or has
   * no plan with that id.
   */
  public Optional<A2aProxyPlan> findPlanById(ExecutionContext ctx, boolean isAdmin, String userId, String a2aProxyId, String planId) {
    // Takes the first plan whose id equals planId; a null planId matches nothing.
    return findPlans(ctx, isAdmin, userId, a2aProxyId).flatMap(plans -> plans.stream().filter(plan -> plan.id().equals(planId)).findFirst());
  }

  /**
   * Plan enrichment is best-effort: errors are logged and the detail degrades
   * to no plans instead of failing.
   */
  private List<A2aProxyPlan> loadPlans(String apiId, String environmentId) {
    try {
      return apimPlanSource.findPlansByA2aProxyId(apiId, environmentId);
    } catch (RuntimeException e) {
      log.warn("Could not read the plans of A2A proxy {} in environment {}; answering without them", apiId, environmentId, e);
      return List.of();
    }
  }

  @Nullable
  private Set<String> accessibleIds(ExecutionContext ctx, boolean isAdmin, String userId) {
    // Null is the admin marker, meaning no restriction. Callers must not treat it like an empty
    // set, which means no access.
    if (isAdmin) {
      return null;
    }
    Set<String> ids = apiAccessControl.findAccessibleApiIds(ctx, userId);
    // A null answer from the port becomes an empty set, so a non-admin caller sees no proxy.
    return ids != null ? ids : Set.of();
  }

  private boolean hasAccess(ExecutionContext ctx, boolean isAdmin, String userId, String id) {
    if (isAdmin) {
      return true;
    }
    Set<String> accessibleIds = apiAccessControl.findAccessibleApiIds(ctx, userId);
    // A null answer from the port denies access.
    return accessibleIds != null && accessibleIds.contains(id);
  }
}
