/*
 * Presents the host's API products as AI workspaces and their non-closed plans as budgets, scoped
 * to the environment in the execution context. A product's API ids are its assets. Plan flows are
 * parsed by BudgetPolicies into budget limits and router steps. Listing filters, sorts and pages
 * in memory after loading every product of the environment. Single-workspace lookups treat a
 * product from another environment as absent.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AmbiguousDefaultProxyException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListCriteria;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListSort;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api_product.crud_service.ApiProductCrudService;
import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.api_product.query_service.ApiProductQueryService;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Reads AI workspaces from the host's API products; their budgets are the products' plans. */
@Component
@RequiredArgsConstructor
public class ApimAiWorkspaceReader implements AiWorkspaceApimReaderPort {

    /**
     * Values of the workspace status, chosen by toWorkspace from the deploy and update times.
     */
    private static final String DEPLOYED = "DEPLOYED";
    private static final String NEED_REDEPLOY = "NEED_REDEPLOY";

    private final ApiProductCrudService apiProductCrudService;
    private final ApiProductQueryService apiProductQueryService;
    private final ApiCrudService apiCrudService;
    private final PlanCrudService planCrudService;
    private final FlowCrudService flowCrudService;

    @Override
    public Page<AiWorkspace> list(ExecutionContext ctx, String userId, boolean isAdmin, int page, int size, AiWorkspaceListCriteria criteria) {
        // A null criteria or query means no name filter. The query is trimmed and lower-cased so
        // matching ignores case.
        var query = criteria == null || criteria.query() == null ? "" : criteria.query().trim().toLowerCase(Locale.ROOT);
        // Non-admins see only products whose primary owner is the user. The name must contain the
        // query.
        var matching = apiProductQueryService
            .findByEnvironmentId(ctx.getEnvironmentId())
            .stream()
            .filter(p -> isAdmin || userId.equals(p.getPrimaryOwnerId()))
            .filter(p -> query.isEmpty() || p.getName().toLowerCase(Locale.ROOT).contains(query))
            .sorted(order(criteria == null ? null : criteria.sort()))
            .map(ApimAiWorkspaceReader::toWorkspace)
            .toList();
        // Pages are zero-based. With 25 matches and size 10, page 2 gives items 20 to 24 and page
        // 3 clamps to 25 and returns an empty page. The third Page value is the size of this page,
        // the fourth the total.
        int from = Math.min(page * size, matching.size());
        var content = matching.subList(from, Math.min(from + size, matching.size()));
        return new Page<>(content, page, content.size(), matching.size());
    }

    @Override
    public Set<String> findAllWorkspaceAssetIds(ExecutionContext ctx) {
        // Collecting into a set means an API attached to several workspaces appears once.
        return findAllWorkspaces(ctx).stream().flatMap(w -> w.assetIds().stream()).collect(Collectors.toSet());
    }

    @Override
    public List<AiWorkspace> findAllWorkspaces(ExecutionContext ctx) {
        // Unlike list, no ownership filter applies here.
        return apiProductQueryService.findByEnvironmentId(ctx.getEnvironmentId()).stream().map(ApimAiWorkspaceReader::toWorkspace).toList();
    }

    @Override
    public Optional<AiWorkspace> get(ExecutionContext ctx, String workspaceId) {
        // Empty when the product is missing or belongs to another environment.
        return product(ctx, workspaceId).map(ApimAiWorkspaceReader::toWorkspace);
    }

    @Override
    public Optional<String> findDefaultLlmProxyId(ExecutionContext ctx, String workspaceId) {
        return findAssetId(ctx, workspaceId, ApiType.LLM_PROXY);
    }

    @Override
    public List<String> findAssetIdsOfKind(ExecutionContext ctx, String workspaceId, ApiType type) {
        // Ids come back sorted. Ids whose API no longer exists are dropped, not reported.
        return product(ctx, workspaceId)
            .map(p -> assetIds(p).stream().filter(apiId -> apiOf(apiId).map(api -> api.getType() == type).orElse(false)).toList())
            .orElse(List.of());
    }

    /** Empty when the workspace has no asset of that type; several of them are ambiguous. */
    @Override
    public Optional<String> findAssetId(ExecutionContext ctx, String workspaceId, ApiType type) {
        // An empty list gives an empty Optional.
        var ids = findAssetIdsOfKind(ctx, workspaceId, type);
        if (ids.size() > 1) {
            throw new AmbiguousDefaultProxyException(workspaceId, type, ids);
        }
        return ids.stream().findFirst();
    }

    @Override
    public Optional<String> findDefaultLlmProxyContextPath(ExecutionContext ctx, AiWorkspace workspace) {
        // The first path of the first HTTP listener of the default LLM proxy. Empty for a
        // definition that is not v4 or has no HTTP listener or path.
        return findDefaultLlmProxyId(ctx, workspace.id())
            .flatMap(this::apiOf)
            .filter(api -> api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api)
            .flatMap(api -> ((io.gravitee.definition.model.v4.Api) api.getApiDefinitionValue()).getListeners().stream()
                .filter(HttpListener.class::isInstance)
                .flatMap(listener -> ((HttpListener) listener).getPaths().stream())
                .map(io.gravitee.definition.model.v4.listener.http.Path::getPath)
                .findFirst());
    }

    /** Every budget that is not closed; the user id and admin flag the callers pass do not narrow it. */
    @Override
    public List<Budget> findAllBudgets(ExecutionContext ctx, String workspaceId, String userId, boolean isAdmin) {
        // Plans are oldest first, so the Default budget comes first and BudgetWorkspaceRouter
        // relies on that order.
        var plans = budgetPlans(workspaceId);
        // One flow lookup covers every plan. A plan absent from the result gets an empty flow list
        // and thus a budget with null limits.
        var flows = flowCrudService.getPlanV4Flows(plans.stream().map(Plan::getId).toList());
        return plans
            .stream()
            .map(plan -> BudgetPolicies.budgetOf(plan.getId(), plan.getName(), plan.getPlanStatus() == null ? null : plan.getPlanStatus().name(), flows.getOrDefault(plan.getId(), List.of())))
            .toList();
    }

    @Override
    public Page<Budget> listBudgets(ExecutionContext ctx, String workspaceId, String userId, boolean isAdmin, int page, int size) {
        var all = findAllBudgets(ctx, workspaceId, userId, isAdmin);
        // Same zero-based clamping as in list.
        int from = Math.min(page * size, all.size());
        var content = all.subList(from, Math.min(from + size, all.size()));
        return new Page<>(content, page, content.size(), all.size());
    }

    @Override
    public Map<String, RouterDefinition> getBudgetRouting(ExecutionContext ctx, String workspaceId, Collection<String> budgetIds) {
        // Every requested id gets an entry. Ids without a single managed flow map to the empty
        // router.
        var flows = flowCrudService.getPlanV4Flows(budgetIds);
        var routing = new HashMap<String, RouterDefinition>();
        budgetIds.forEach(id -> routing.put(id, BudgetPolicies.routerOf(flows.getOrDefault(id, List.of()))));
        return routing;
    }

    /**
     * The workspace id is used as the plan owner's API id. Closed plans are excluded. Plans sort
     * by creation time with missing times last.
     */
    private List<Plan> budgetPlans(String workspaceId) {
        return planCrudService
            .findByApiId(workspaceId)
            .stream()
            .filter(plan -> plan.getPlanStatus() != PlanStatus.CLOSED)
            .sorted(Comparator.comparing(Plan::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder())))
            .toList();
    }

    private Optional<ApiProduct> product(ExecutionContext ctx, String workspaceId) {
        try {
            // A product from another environment is filtered out, so callers see it as not found.
            return Optional.of(apiProductCrudService.get(workspaceId)).filter(p -> ctx.getEnvironmentId().equals(p.getEnvironmentId()));
        } catch (NotFoundDomainException e) {
            return Optional.empty();
        }
    }

    private Optional<Api> apiOf(String apiId) {
        // The existence check runs first so a missing API yields empty rather than a failed get.
        return apiCrudService.existsById(apiId) ? Optional.of(apiCrudService.get(apiId)) : Optional.empty();
    }

    private static List<String> assetIds(ApiProduct product) {
        // Sorting keeps asset order stable between calls, which findAssetIdsOfKind and the
        // workspace's asset list inherit.
        return product.getApiIds() == null ? List.of() : product.getApiIds().stream().sorted().toList();
    }

    private static Comparator<ApiProduct> order(AiWorkspaceListSort sort) {
        // Case-insensitive name order.
        Comparator<ApiProduct> byName = Comparator.comparing(p -> p.getName().toLowerCase(Locale.ROOT));
        // Products never updated sort first ascending and last once reversed.
        Comparator<ApiProduct> byUpdate = Comparator.comparing(ApiProduct::getUpdatedAt, Comparator.nullsFirst(Comparator.naturalOrder()));
        // No sort given means name ascending.
        return switch (sort == null ? AiWorkspaceListSort.NAME_ASC : sort) {
            case NAME_ASC -> byName;
            case NAME_DESC -> byName.reversed();
            case UPDATED_AT_ASC -> byUpdate;
            case UPDATED_AT_DESC -> byUpdate.reversed();
        };
    }

    private static AiWorkspace toWorkspace(ApiProduct p) {
        // Deployed when a deploy time exists and no update came after it. Deployed 10:00 and
        // updated 09:00 or 10:00 gives DEPLOYED. Updated 11:00, or never deployed, gives
        // NEED_REDEPLOY.
        boolean deployed = p.getDeployedAt() != null && (p.getUpdatedAt() == null || !p.getUpdatedAt().isAfter(p.getDeployedAt()));
        return new AiWorkspace(
            p.getId(),
            p.getName(),
            p.getVersion(),
            p.getDescription(),
            p.getTags() == null ? List.of() : List.copyOf(p.getTags()),
            null,
            p.getPrimaryOwnerId() == null ? null : new AiWorkspace.Owner(p.getPrimaryOwnerId(), null, null),
            instant(p.getCreatedAt()),
            instant(p.getUpdatedAt()),
            deployed ? DEPLOYED : NEED_REDEPLOY,
            assetIds(p)
        );
    }

    private static java.time.Instant instant(ZonedDateTime time) {
        return time == null ? null : time.toInstant();
    }
}
