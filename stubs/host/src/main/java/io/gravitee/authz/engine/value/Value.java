// Stand-in for the host's type: io.gravitee.authz.engine.value.Value (a value of the policy language).
package io.gravitee.authz.engine.value;

import io.gravitee.authz.engine.entity.EntityUID;

import java.util.Map;
import java.util.Set;

/** A boolean, long, string, entity reference, record (Map of Values) or set (Set of Values). */
public record Value(Object raw) {
    public static Value ofBool(boolean b) {
        return new Value(b);
    }

    public static Value ofLong(long l) {
        return new Value(l);
    }

    public static Value ofString(String s) {
        return new Value(s);
    }

    public static Value ofEntityUID(EntityUID uid) {
        return new Value(uid);
    }

    public static Value ofRecord(Map<String, Value> record) {
        return new Value(Map.copyOf(record));
    }

    public static Value ofSet(Set<Value> set) {
        return new Value(Set.copyOf(set));
    }
}
