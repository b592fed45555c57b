// Stand-in for the host's type: a kind of declared resource, by its path, and the permission handling it takes.
package io.gravitee.apim.plugin.gamma.api.automation;

import io.gravitee.rest.api.model.permissions.RolePermission;

public record ResourceKind(String path, RolePermission permission) {}
