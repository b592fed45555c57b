// Stand-in for the host's type: io.gravitee.authz.engine.entity.Entities (the entity store of one evaluation).
package io.gravitee.authz.engine.entity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Entities {

    private final Map<EntityUID, Entity> byUid;

    private Entities(Map<EntityUID, Entity> byUid) {
        this.byUid = byUid;
    }

    public static Entities create(List<Entity> entities) {
        return new Entities(entities.stream().collect(Collectors.toMap(Entity::uid, Function.identity(), (a, b) -> b)));
    }

    public Entity get(EntityUID uid) {
        return byUid.get(uid);
    }

    /** True when {@code child} is {@code ancestor} or has it among its parents, at any depth. */
    public boolean isIn(EntityUID child, EntityUID ancestor) {
        Set<EntityUID> seen = new HashSet<>();
        Deque<EntityUID> todo = new ArrayDeque<>(List.of(child));
        while (!todo.isEmpty()) {
            EntityUID uid = todo.pop();
            if (uid.equals(ancestor)) {
                return true;
            }
            Entity entity = byUid.get(uid);
            if (seen.add(uid) && entity != null) {
                todo.addAll(entity.parents());
            }
        }
        return false;
    }
}
