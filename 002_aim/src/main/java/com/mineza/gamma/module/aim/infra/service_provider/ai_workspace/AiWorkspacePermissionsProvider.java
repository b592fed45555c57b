/*
 * Builds a map from AI workspace permission names to rights strings for one user. Admins bypass
 * membership lookup entirely; everyone else gets what the membership service reports for their
 * API_PRODUCT membership on the given product id.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspacePermissionsPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.permissions.AiWorkspacePermission;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link AiWorkspacePermissionsPort} backed by APIM: admins get every AI workspace
 * permission with all rights, other users get their API product membership
 * permissions.
 */
@Component
@AllArgsConstructor
public class AiWorkspacePermissionsProvider implements AiWorkspacePermissionsPort {

    private static final String ALL_RIGHTS = "CRUD";

    private final MembershipService membershipService;

    @Override
    public Map<String, String> permissionsOf(ExecutionContext ctx, String apiProductId, User user) {
        if (user.isAdmin()) {
            // Every AiWorkspacePermission maps its name to "CRUD"; Collectors.toMap throws
            // IllegalStateException if two constants share a name.
            return Arrays.stream(AiWorkspacePermission.values()).collect(Collectors.toMap(AiWorkspacePermission::getName, right -> ALL_RIGHTS));
        }
        // Keys are kept as returned and each value is turned into a new String, so a user without
        // membership gets whatever the service returns for no permissions.
        return membershipService
            .getUserMemberPermissions(ctx, MembershipReferenceType.API_PRODUCT, apiProductId, user.id())
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> new String(entry.getValue())));
    }
}
