// Stand-in for the host's roles: the API roles named by the setting host.roles.api (comma separated), the same in every organization.
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.RoleEntity;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.RoleService;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConfiguredRoleService implements RoleService {

    private final List<String> apiRoles;

    public ConfiguredRoleService(@Value("${host.roles.api:PRIMARY_OWNER,OWNER,USER,REVIEWER}") String apiRoles) {
        this.apiRoles = Arrays.stream(apiRoles.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    @Override
    public List<RoleEntity> findByScope(RoleScope scope, String organizationId) {
        return scope == RoleScope.API ? apiRoles.stream().map(name -> RoleEntity.builder().name(name).scope(scope).build()).toList() : List.of();
    }
}
