/*
 * Creates, edits, attaches APIs to and deletes the host's API products that back AI workspaces.
 * Every operation on an existing workspace first loads the product and rejects one from another
 * environment as not found. Updates rewrite the whole product from a copy modified with the
 * builder. The updated workspace is returned through the reader so it has the same shape as get.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimWriterPort;

import io.gravitee.apim.core.api_product.crud_service.ApiProductCrudService;
import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/** Writes AI workspaces as the host's API products; parameters are named as the callers pass them. */
@Component
@RequiredArgsConstructor
public class ApimAiWorkspaceWriter implements AiWorkspaceApimWriterPort {

    private final ApiProductCrudService apiProductCrudService;
    private final PlanCrudService planCrudService;
    private final AiWorkspaceApimReaderPort reader;
    private final MembershipService membershipService;

    @Override
    public String createAiWorkspace(String name, String description, String version, List<String> tags, ExecutionContext ctx, String userId) {
        // A new product starts with no attached APIs and a copy of the tags, or an empty list when
        // tags is null.
        var id = apiProductCrudService
            .create(
                ApiProduct.builder().environmentId(ctx.getEnvironmentId()).name(name).description(description).version(version)
                    .tags(tags == null ? List.of() : List.copyOf(tags)).apiIds(Set.of()).primaryOwnerId(userId).build()
            )
            .getId();
        // The creator is the workspace's primary owner.
        membershipService.addRoleToMemberOnReference(
            ctx,
            new MembershipService.MembershipReference(MembershipReferenceType.API_PRODUCT, id),
            new MembershipService.MembershipMember(userId, null, MembershipMemberType.USER),
            new MembershipService.MembershipRole(RoleScope.API, "PRIMARY_OWNER")
        );
        return id;
    }

    @Override
    public void attachApi(String aiWorkspaceId, String apiId, ExecutionContext ctx, String userId) {
        var product = product(ctx, aiWorkspaceId);
        // The id set is copied into a mutable set. Adding an id already present, or removing one
        // that is absent, changes nothing but still writes the product.
        var apiIds = new HashSet<>(product.getApiIds() == null ? Set.of() : product.getApiIds());
        apiIds.add(apiId);
        // The whole product is written back with the new id set.
        apiProductCrudService.update(product.toBuilder().apiIds(apiIds).build());
    }

    @Override
    public void detachApi(String aiWorkspaceId, String apiId, ExecutionContext ctx, String userId) {
        var product = product(ctx, aiWorkspaceId);
        var apiIds = new HashSet<>(product.getApiIds() == null ? Set.of() : product.getApiIds());
        apiIds.remove(apiId);
        apiProductCrudService.update(product.toBuilder().apiIds(apiIds).build());
    }

    @Override
    public AiWorkspace updateAiWorkspace(
        String aiWorkspaceId,
        @Nullable String name,
        @Nullable String description,
        @Nullable String version,
        @Nullable List<String> tags,
        ExecutionContext ctx,
        String userId
    ) {
        // Null arguments leave a field unchanged. An empty string or empty tag list does overwrite
        // it.
        var product = product(ctx, aiWorkspaceId).toBuilder();
        if (name != null) product.name(name);
        if (description != null) product.description(description);
        if (version != null) product.version(version);
        if (tags != null) product.tags(List.copyOf(tags));
        apiProductCrudService.update(product.build());
        // Re-read through the reader so the result has the same derived status and assets as get.
        return reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
    }

    /** Deletes the product with its budget plans; the attached APIs stay. */
    @Override
    public void deleteAiWorkspace(String aiWorkspaceId, ExecutionContext ctx, String userId) {
        // Called only for its environment check, which throws before anything is deleted.
        product(ctx, aiWorkspaceId);
        // Every plan of the product goes, closed ones included, before the product itself.
        planCrudService.findByApiId(aiWorkspaceId).forEach(plan -> planCrudService.delete(plan.getId()));
        apiProductCrudService.delete(aiWorkspaceId);
    }

    private ApiProduct product(ExecutionContext ctx, String aiWorkspaceId) {
        var product = apiProductCrudService.get(aiWorkspaceId);
        // An environment mismatch is reported as not found rather than as a distinct error.
        if (!ctx.getEnvironmentId().equals(product.getEnvironmentId())) {
            throw new AiWorkspaceNotFoundException(aiWorkspaceId);
        }
        return product;
    }
}
