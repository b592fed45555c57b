package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyAccessNotAllowedException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeclaredResources;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaFilter;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListCriteria;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.McpProxyCriteria;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpApiAccessControlPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxySearchCriteria;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxySearchPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Read access to MCP proxies: the APIM proxy joined by id with its Gamma overlay, restricted by the caller's
 * access rules.
 *
 * <p>
 * <b>Two access rules.</b> Visibility ("may the caller see the proxy?") answers empty when denied; manageability
 * ("may the caller manage it?") throws {@link McpProxyNotFoundException} for a proxy the caller cannot see and
 * {@link McpProxyAccessNotAllowedException} for one the caller sees but cannot manage.
 */
@DomainService
@AllArgsConstructor
public class McpProxyLookupDomainService {

    private final ApimMcpProxyRepository apimSource;
    private final GammaMcpProxyRepository gammaSource;
    private final McpApiAccessControlPort apiAccessControl;
    private final McpProxyPlanQueryPort apimPlanQueryPort;
    private final McpConnectionUrlDomainService mcpConnectionUrlDomainService;
    private final McpProxySearchPort searchPort;

    /**
     * The list, restricted to the proxies the caller may manage.
     *
     * <p>
     * Without a text query, status or Gamma criterion the page comes straight from the APIM repository; otherwise
     * the search port runs the query, with the studio proxy ids joined in when a Gamma criterion is set. The page
     * is then enriched with the Gamma overlay.
     */
    public Page<McpProxy> search(
        ExecutionContext ctx,
        boolean isAdmin,
        String userId,
        int page,
        int perPage,
        McpProxyListCriteria criteria
    ) {
        // Null for an admin, meaning no restriction, and passed on unchanged to both the
        // repository and the search port.
        Set<String> manageable = manageableIds(ctx, isAdmin, userId);
        // a non-admin who manages nothing gets an empty page
        if (manageable != null && manageable.isEmpty()) {
            return emptyPage(page);
        }
        Page<McpProxy> apimPage;
        // The plain repository page is used only when no text query, status or Gamma criterion is
        // set.
        if (!criteria.hasTextQuery() && criteria.status() == null && !criteria.hasGammaFilter()) {
            apimPage = apimSource.search(new McpProxyCriteria(ctx.getEnvironmentId(), manageable, criteria.resolvedSort()), page, perPage);
        } else {
            // Empty when no Gamma criterion is set. Otherwise it holds only studio ids, already
            // narrowed to the manageable set.
            Set<String> gammaIds = criteria.hasGammaFilter() ? fetchStudioIds(ctx.getEnvironmentId(), manageable) : Set.of();
            apimPage = searchPort.search(
                ctx,
                isAdmin,
                userId,
                page,
                perPage,
                new McpProxySearchCriteria(criteria.query(), manageable, criteria.status(), criteria.mode(), gammaIds, criteria.resolvedSort())
            );
        }
        return enrichWithGamma(apimPage, ctx.getEnvironmentId());
    }

    /**
     * The ids of the studio proxies among the given ids ({@code null} for no restriction).
     */
    private Set<String> fetchStudioIds(String environmentId, @Nullable Set<String> accessible) {
        return Set.copyOf(gammaSource.findIdsByGammaFilter(environmentId, new McpProxyGammaFilter(McpProxyMode.STUDIO), accessible));
    }

    private static Page<McpProxy> emptyPage(int page) {
        // Keeps the requested page number, with no items and a total of zero.
        return new Page<>(List.of(), page, 0, 0L);
    }

    /**
     * The APIM page, complemented with the Gamma overlay fetched in one query for the whole page.
     */
    private Page<McpProxy> enrichWithGamma(Page<McpProxy> apimPage, String environmentId) {
        // An empty page skips the Gamma query and is returned as is.
        if (apimPage.getContent().isEmpty()) {
            return apimPage;
        }
        List<String> pageIds = apimPage.getContent().stream().map(McpProxy::id).toList();
        // One query for the whole page. Collectors.toMap throws IllegalStateException if two Gamma
        // records share an id.
        Map<String, McpProxyGammaRecord> gammaById = gammaSource
            .findByIds(pageIds, environmentId)
            .stream()
            .collect(Collectors.toMap(McpProxyGammaRecord::id, Function.identity()));
        // A proxy without a Gamma record gets null from the map, and enrichListItem receives that
        // null.
        return apimPage.map(proxy -> McpProxyReadModelMapper.enrichListItem(proxy, gammaById.get(proxy.id())));
    }

    /**
     * The proxy detail when the caller may see it, empty otherwise.
     */
    public Optional<McpProxyDetail> findById(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        // This checks visibility only. Use findManageableById when management rights are required.
        if (!hasAccess(ctx, isAdmin, userId, proxyId)) {
            return Optional.empty();
        }
        return findDetail(ctx, proxyId);
    }

    /**
     * The proxy detail, after checking that the caller may manage it (see {@link #requireManageable}).
     */
    public Optional<McpProxyDetail> findManageableById(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        requireManageable(ctx, isAdmin, userId, proxyId);
        return findDetail(ctx, proxyId);
    }

    /**
     * Checks that the caller may manage the proxy.
     *
     * @throws McpProxyNotFoundException
     *             a proxy the caller may not manage and may not see either
     * @throws McpProxyAccessNotAllowedException
     *             a proxy the caller may see but not manage
     */
    public void requireManageable(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        Set<String> manageable = manageableIds(ctx, isAdmin, userId);
        // An admin (null set) or a caller who manages the proxy passes without the visibility
        // lookup.
        if (manageable == null || manageable.contains(proxyId)) {
            return;
        }
        // Runs only once management is denied. It picks the exception: a proxy the caller cannot
        // even see is reported as not found rather than forbidden.
        if (!hasAccess(ctx, isAdmin, userId, proxyId)) {
            throw new McpProxyNotFoundException(proxyId);
        }
        throw new McpProxyAccessNotAllowedException();
    }

    private Optional<McpProxyDetail> findDetail(ExecutionContext ctx, String proxyId) {
        String environmentId = ctx.getEnvironmentId();
        return apimSource
            .findById(proxyId, environmentId)
            .map(detailFound -> {
                // An absent Gamma record is passed as null. The URL is resolved after the merge
                // because it reads the merged context path.
                McpProxyDetail merged = McpProxyReadModelMapper.mergeDetail(detailFound, gammaSource.findById(proxyId, environmentId).orElse(null));
                String publicUrl = mcpConnectionUrlDomainService.resolveMcpUrl(ctx, merged.contextPath());
                return merged.withMcpUrl(publicUrl);
            });
    }

    /**
     * The resource names the proxy declares. Three outcomes the caller must tell apart: the proxy is not visible,
     * the names were read, or the definition could not be read.
     */
    public McpDeclaredResources findDeclaredResources(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        // The full detail lookup runs here, but only its emptiness is used. A proxy that does not
        // exist in APIM also yields ProxyNotVisible.
        if (findById(ctx, isAdmin, userId, proxyId).isEmpty()) {
            return new McpDeclaredResources.ProxyNotVisible();
        }
        return apimSource
            .findDeclaredResourceNames(proxyId, ctx.getEnvironmentId())
            .<McpDeclaredResources>map(McpDeclaredResources.Names::new)
            .orElseGet(McpDeclaredResources.DefinitionUnreadable::new);
    }

    public Optional<List<McpProxyPlan>> findPlans(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        // Empty both for a proxy the caller cannot see and for a missing one. A visible proxy
        // without plans gives an empty list.
        if (findById(ctx, isAdmin, userId, proxyId).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(apimPlanQueryPort.findAllByMcpProxyId(proxyId, ctx.getEnvironmentId()));
    }

    public Optional<McpProxyPlan> findPlanById(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId, String planId) {
        // Empty when the proxy is not visible or no plan has this id. The first match wins.
        return findPlans(ctx, isAdmin, userId, proxyId).flatMap(plans -> plans.stream().filter(plan -> plan.id().equals(planId)).findFirst());
    }

    public boolean isVisible(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        // True only when the caller may see the proxy and the APIM record exists.
        return findVisibleDeployed(ctx, isAdmin, userId, proxyId).isPresent();
    }

    /**
     * The APIM record alone, without the Gamma overlay or the connection URL, when the caller may see the proxy.
     */
    public Optional<McpProxyDetail> findVisibleDeployed(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        return hasAccess(ctx, isAdmin, userId, proxyId) ? apimSource.findById(proxyId, ctx.getEnvironmentId()) : Optional.empty();
    }

    /** {@code null} means no restriction (admin). */
    private @Nullable Set<String> accessibleIds(ExecutionContext ctx, boolean isAdmin, String userId) {
        return isAdmin ? null : apiAccessControl.findAccessibleApiIds(ctx, userId);
    }

    /** {@code null} means no restriction (admin). */
    private @Nullable Set<String> manageableIds(ExecutionContext ctx, boolean isAdmin, String userId) {
        return isAdmin ? null : apiAccessControl.findManageableApiIds(ctx, userId);
    }

    private boolean hasAccess(ExecutionContext ctx, boolean isAdmin, String userId, String proxyId) {
        Set<String> accessible = accessibleIds(ctx, isAdmin, userId);
        // A null set (admin) grants access to every id.
        return accessible == null || accessible.contains(proxyId);
    }
}
