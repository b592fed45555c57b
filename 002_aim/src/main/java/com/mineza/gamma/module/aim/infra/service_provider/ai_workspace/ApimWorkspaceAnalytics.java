package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceGovernance;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAnalyticsPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAssetDeploymentPort;
import com.mineza.gamma.module.aim.infra.service_provider.apim.ApimRefusals;
import com.mineza.gamma.module.aim.infra.service_provider.llm.ApimLlmProxyWriter;

import io.gravitee.apim.core.api_product.crud_service.ApiProductCrudService;
import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.rest.api.model.Identifiable;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.model.v4.api.UpdateApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the analytics configuration of a workspace's API product and of the APIs attached to it, through APIM.
 */
@Component
@RequiredArgsConstructor
public class ApimWorkspaceAnalytics implements WorkspaceAnalyticsPort {

    private final ApiSearchService apiSearchService;
    private final ApiService apiService;
    private final WorkspaceAssetDeploymentPort assetDeployments;
    private final ApiProductCrudService apiProductCrudService;
    private final ApiStateService apiStateService;

    /** Reads from the {@code ApiProduct} entity itself. */
    @Override
    public @Nullable Analytics readWorkspace(ExecutionContext ctx, String apiProductId) {
        // Returns null when the product has no analytics configuration.
        return apiProductCrudService.get(apiProductId).getAnalytics();
    }

    @Override
    public void writeWorkspace(ExecutionContext ctx, String apiProductId, Analytics analytics) {
        // Read, replace, update: the given block replaces the product's analytics whole, with no
        // merge into the stored one.
        ApiProduct apiProduct = apiProductCrudService.get(apiProductId);
        apiProduct.setAnalytics(analytics);
        apiProductCrudService.update(apiProduct);
    }

    @Override
    public List<WorkspaceAssetAnalytics> read(ExecutionContext ctx, String apiProductId, List<String> apiIds) {
        // Returning early also skips the membership and search calls.
        if (apiIds.isEmpty()) {
            return List.of(); // not asking APIM about "no APIs at all"
        }
        // One membership fetch for all requested APIs rather than one per API.
        Map<String, Set<String>> productsByApiId = assetDeployments.claimingProductIds(ctx, new HashSet<>(apiIds));
        // APIs APIM does not return keep their row, with no name, no analytics and an out-of-sync deployment.
        Map<String, GenericApiEntity> apisById = apiSearchService
            .findGenericByEnvironmentAndIdIn(ctx, new HashSet<>(apiIds))
            .stream()
            .collect(Collectors.toMap(Identifiable::getId, Function.identity()));
        // Rows follow the order of apiIds, one per entry, so a repeated ID yields repeated rows.
        // The lookups above are deduplicated through sets.
        return apiIds
            .stream()
            .map(apiId -> {
                GenericApiEntity api = apisById.get(apiId);
                return new WorkspaceAssetAnalytics(
                    apiId,
                    api == null ? null : api.getName(),
                    api instanceof ApiEntity v4Api ? v4Api.getAnalytics() : null,
                    WorkspaceGovernance.otherProductIds(apiProductId, productsByApiId.getOrDefault(apiId, Set.of())),
                    deploymentOf(ctx, api)
                );
            })
            .toList();
    }

    /**
     * Writes the whole analytics block onto an update built by {@link ApimLlmProxyWriter} from the current API.
     */
    @Override
    public void write(ExecutionContext ctx, String apiId, Analytics analytics, String userId) {
        // APIM refusals raised inside the block are passed through ApimRefusals.asDomain.
        ApimRefusals.asDomain(() -> {
            // The API is re-read so the update starts from its current state and only the
            // analytics block changes.
            ApiEntity apiEntity = apiSearchService.findById(ctx, apiId);
            UpdateApiEntity updateApi = ApimLlmProxyWriter.buildUpdateApiEntity(apiEntity);
            updateApi.setAnalytics(analytics);
            apiService.update(ctx, apiId, updateApi, userId);
        });
    }

    /**
     * Whether this API was ever deployed, and if so whether the gateway still serves its current configuration. An API APIM did not
     * return counts as out of sync.
     */
    private WorkspaceAssetAnalytics.Deployment deploymentOf(ExecutionContext ctx, @Nullable GenericApiEntity api) {
        // The never-deployed check runs first, so an undeployed API is not asked about sync. A
        // null API skips it and ends as OUT_OF_SYNC.
        if (api != null && api.getDeployedAt() == null) {
            return WorkspaceAssetAnalytics.Deployment.NEVER_DEPLOYED;
        }
        return api != null && apiStateService.isSynchronized(ctx, api)
            ? WorkspaceAssetAnalytics.Deployment.IN_SYNC
            : WorkspaceAssetAnalytics.Deployment.OUT_OF_SYNC;
    }
}
