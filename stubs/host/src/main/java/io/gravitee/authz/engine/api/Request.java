// Stand-in for the host's type: io.gravitee.authz.engine.api.Request.
package io.gravitee.authz.engine.api;

import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.value.Value;

import java.util.Map;

public record Request(EntityUID principal, EntityUID action, EntityUID resource, Map<String, Value> context) {
    public static Request withValues(EntityUID principal, EntityUID action, EntityUID resource, Map<String, Value> context) {
        return new Request(principal, action, resource, Map.copyOf(context));
    }
}
