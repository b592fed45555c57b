// Stand-in for the host's type: io.gravitee.authz.engine.entity.Entity (an entity with attributes and parents).
package io.gravitee.authz.engine.entity;

import io.gravitee.authz.engine.value.Value;

import java.util.Map;
import java.util.Set;

public record Entity(EntityUID uid, Map<String, Value> attrs, Set<EntityUID> parents) {}
