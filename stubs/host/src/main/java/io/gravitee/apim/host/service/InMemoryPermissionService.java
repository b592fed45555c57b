// Stand-in for the host's permission service: ADMIN users hold every permission, other users may only read.
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Arrays;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPermissionService implements PermissionService {

    public static final String ADMIN_AUTHORITY = "ROLE_ADMIN";

    /**
     * This stub ignores permission and referenceId, while the host's service checks the user's
     * roles on that reference for that permission.
     */
    @Override
    public boolean hasPermission(
        ExecutionContext executionContext,
        RolePermission permission,
        String referenceId,
        RolePermissionAction... acls
    ) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        if (authentication.getAuthorities().stream().anyMatch(a -> ADMIN_AUTHORITY.equals(a.getAuthority()))) {
            return true;
        }
        return Arrays.stream(acls).allMatch(RolePermissionAction.READ::equals);
    }
}
