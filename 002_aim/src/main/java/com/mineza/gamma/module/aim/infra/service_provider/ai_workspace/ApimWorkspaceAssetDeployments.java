package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAssetDeploymentPort;

import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.api_product.query_service.ApiProductQueryService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.model.Identifiable;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiStateService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Answers, from APIM, which API products claim a workspace's APIs and which of those APIs are not in sync with what the gateway
 * serves.
 */
@Component
@RequiredArgsConstructor
public class ApimWorkspaceAssetDeployments implements WorkspaceAssetDeploymentPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApimWorkspaceAssetDeployments.class);

    private final ApiProductQueryService apiProductQueryService;
    private final ApiSearchService apiSearchService;
    private final ApiStateService apiStateService;

    @Override
    public Map<String, Set<String>> claimingProductIds(ExecutionContext ctx, Set<String> apiIds) {
        // The empty case returns before APIM is queried.
        if (apiIds.isEmpty()) {
            return Map.of();
        }
        // Keys are those the query returns. An API claimed only by products of other environments
        // maps to an empty set, and products with a null ID are dropped.
        return apiProductQueryService
            .findProductsByApiIds(apiIds)
            .entrySet()
            .stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    entry ->
                        entry
                            .getValue()
                            .stream()
                            // Only products of the caller's environment count.
                            .filter(product -> ctx.getEnvironmentId().equals(product.getEnvironmentId()))
                            .map(ApiProduct::getId)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet())
                )
            );
    }

    @Override
    public Set<String> awaitingDeploy(ExecutionContext ctx, Set<String> apiIds) {
        if (apiIds.isEmpty()) {
            return Set.of();
        }
        Set<GenericApiEntity> apis = apiSearchService.findGenericByEnvironmentAndIdIn(ctx, apiIds);
        if (apis.isEmpty()) {
            // An empty answer is reported as nothing awaiting a deploy rather than every API awaiting one.
            log.warn(
                "APIM answered nothing for {} workspace APIs; reporting none of them as awaiting a deploy: {}",
                apiIds.size(),
                apiIds
            );
            return Set.of();
        }
        Set<String> found = apis.stream().map(Identifiable::getId).collect(Collectors.toSet());
        // isSynchronized runs once per found API, when the concatenated stream is collected below.
        Stream<String> changed = apis.stream().filter(api -> !apiStateService.isSynchronized(ctx, api)).map(Identifiable::getId);
        // APIs absent from the answer — deleted, or not in this environment — are reported alongside the changed ones.
        Stream<String> gone = apiIds.stream().filter(apiId -> !found.contains(apiId));
        // For example: asked {a, b, c}, APIM returns a (in sync) and b (changed), and the result
        // is {b, c}.
        return Stream.concat(changed, gone).collect(Collectors.toSet());
    }
}
