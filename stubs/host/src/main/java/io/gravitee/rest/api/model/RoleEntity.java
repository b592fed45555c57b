// Stand-in for the host's type: a role in a scope.
package io.gravitee.rest.api.model;

import io.gravitee.rest.api.model.permissions.RoleScope;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RoleEntity {

    String name;
    RoleScope scope;
}
