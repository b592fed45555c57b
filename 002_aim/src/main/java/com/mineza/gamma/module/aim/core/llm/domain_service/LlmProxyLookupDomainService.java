package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyFlows;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListCriteria;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchCriteria;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchPort;
import com.mineza.gamma.module.aim.core.shared.port.service_provider.ApiAccessControlPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Read-path orchestrator for LLM proxies: combines the APIM-backed and new-collection-backed
 * sources and applies the caller's access checks.
 *
 * <ul>
 *   <li>{@link #findById} consults the new collection <strong>first</strong>. A proxy found
 *       there is returned to a member only when its primary owner is the caller; admins
 *       always see it.</li>
 *   <li>APIM is consulted <strong>only</strong> when the new collection has no row, gated for
 *       members by the API access check.</li>
 * </ul>
 */
@DomainService
@AllArgsConstructor
public class LlmProxyLookupDomainService {

    private final ApimLlmProxyRepository apimSource;
    private final LlmProxyRepository newCollectionSource;
    private final LlmProxyPlanQueryPort apimPlanSource;
    private final ApiAccessControlPort apiAccessControl;
    private final LlmProxySearchPort searchPort;
    private final LlmProxyDeployedStateDomainService deployedState;

    /**
     * Lists the proxies visible to the caller, paginated, filtered by the criteria's query and
     * status and ordered by its resolved sort.
     */
    public Page<LlmProxy> search(ExecutionContext ctx, User user, int page, int perPage, LlmProxyListCriteria criteria) {
        LlmProxySearchCriteria searchCriteria = LlmProxySearchCriteria.of(criteria.query(), criteria.status(), criteria.resolvedSort());
        return searchPort.search(ctx, user, page, perPage, searchCriteria);
    }

    /**
     * Looks up a proxy by id, new collection first.
     *
     * <ul>
     *   <li>Found in the new collection: returned (reconciled with its deployed state) only when
     *       the caller is an admin or its primary owner, else empty. APIM is <strong>not</strong>
     *       consulted then.</li>
     *   <li>Absent from the new collection: APIM is the fallback source, gated for members by
     *       the API access check.</li>
     * </ul>
     */
    public Optional<LlmProxyDetail> findById(ExecutionContext ctx, User user, String id) {
        String environmentId = ctx.getEnvironmentId();
        Optional<LlmProxyDetail> fromNew = newCollectionSource.findById(id, environmentId);
        if (fromNew.isPresent()) {
            // A pattern switch without a default compiles only when exhaustive, so a new User
            // subtype will not compile here until it is handled.
            boolean visible = switch (user) {
                // A row with no primary owner is hidden from every member.
                case User.Member(String uid) -> fromNew.get().primaryOwner() != null && uid.equals(fromNew.get().primaryOwner().id());
                case User.Admin ignored -> true;
            };
            // An invisible row returns empty without falling back to APIM. Only new-collection
            // rows are reconciled with deployed state.
            return visible ? Optional.of(deployedState.reconcile(fromNew.get(), environmentId)) : Optional.empty();
        }
        // Admins skip this check and read APIM directly.
        if (user instanceof User.Member(String uid) && !apiAccessControl.isApiAccessible(ctx, uid, id)) {
            return Optional.empty();
        }
        // Returned as read from APIM, with no deployed-state reconciliation.
        return apimSource.findById(id, environmentId);
    }

    /**
     * Reads an LLM proxy's APIM-backed flows, with the same access gate as {@link #findById}.
     */
    public Optional<LlmProxyFlows> findFlows(ExecutionContext ctx, User user, String id) {
        // Flows always come from APIM, even for a proxy found in the new collection. Empty when
        // the proxy is hidden or APIM has no flows.
        return findById(ctx, user, id).flatMap(ignored -> apimSource.findFlows(id, ctx.getEnvironmentId()));
    }

    /**
     * Lists the plans of a proxy, with the same access gate as {@link #findById}; empty when the
     * proxy is not visible to the caller.
     */
    public Optional<List<LlmProxyPlan>> findPlans(ExecutionContext ctx, User user, String id) {
        // Visibility is decided by findById. Plans always come from the APIM plan source.
        if (findById(ctx, user, id).isEmpty()) {
            return Optional.empty();
        }
        // An empty list means the proxy is visible but has no plans; empty Optional means it is
        // not visible.
        return Optional.of(apimPlanSource.findAllByLlmProxyId(id, ctx.getEnvironmentId()));
    }

    /**
     * The plan when it belongs to the visible proxy, empty otherwise.
     */
    public Optional<LlmProxyPlan> findPlanById(ExecutionContext ctx, User user, String llmProxyId, String planId) {
        // First plan whose id equals planId. Empty when the proxy is hidden or no plan matches.
        return findPlans(ctx, user, llmProxyId).flatMap(plans -> plans.stream().filter(plan -> plan.id().equals(planId)).findFirst());
    }
}
