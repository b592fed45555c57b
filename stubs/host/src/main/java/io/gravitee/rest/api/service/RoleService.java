// Stand-in for the host's type: the roles of a scope.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.RoleEntity;
import io.gravitee.rest.api.model.permissions.RoleScope;
import java.util.List;

public interface RoleService {
    List<RoleEntity> findByScope(RoleScope scope, String organizationId);
}
