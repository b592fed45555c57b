package com.mineza.gamma.authorization.infra.service_provider.evaluation;

import io.gravitee.authz.engine.entity.EntityUID;
import io.gravitee.authz.engine.value.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Maps JSON-derived request and attribute values (Jackson {@code Map}/{@code List}/primitive
 * graphs) into embedded-engine {@link Value}s.
 *
 * <p>Strings in the {@code Type::"id"} entity-reference form become entity references; all other
 * strings stay strings.
 */
final class EngineValueMapper {

    private EngineValueMapper() {}

    /** EntityUID shape: {@code Namespace::"id"} with optional {@code ::} path segments. */
    private static final Pattern ENTITY_UID = Pattern.compile(
        "^[A-Za-z_][A-Za-z0-9_]*(?:::[A-Za-z_][A-Za-z0-9_]*)*::\"(?:[^\"\\\\]|\\\\.)*\"$"
    );

    /** Maps a context/attributes object into the engine value map; null values are dropped. */
    static Map<String, Value> toValueMap(Map<String, Object> source) {
        // Source key order is kept. Keys whose value is null are left out rather than stored as
        // null.
        Map<String, Value> out = new LinkedHashMap<>();
        if (source == null) {
            return out;
        }
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Value value = toValue(entry.getValue());
            if (value != null) {
                out.put(entry.getKey(), value);
            }
        }
        return out;
    }

    static Value toValue(Object o) {
        if (o == null) {
            return null; // JSON null carries no value
        }
        if (o instanceof Boolean b) {
            return Value.ofBool(b);
        }
        if (o instanceof Number number) {
            return numberToValue(number);
        }
        if (o instanceof CharSequence s) {
            String str = s.toString();
            // A string in EntityUID form becomes an entity reference; all other strings stay strings.
            if (ENTITY_UID.matcher(str).matches()) {
                try {
                    // The regex is only a prefilter. If the engine parser still rejects the text,
                    // the value stays a string.
                    return Value.ofEntityUID(EntityUID.parse(str));
                } catch (RuntimeException ignored) {
                    // not a parseable entity reference — fall back to a plain string
                }
            }
            return Value.ofString(str);
        }
        if (o instanceof Map<?, ?> map) {
            Map<String, Value> record = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Value v = toValue(entry.getValue());
                if (v != null) {
                    // Keys are converted with String.valueOf, so a null key becomes "null".
                    record.put(String.valueOf(entry.getKey()), v);
                }
            }
            return Value.ofRecord(record);
        }
        if (o instanceof Collection<?> collection) {
            return Value.ofSet(collectionToSet(collection));
        }
        if (o instanceof Object[] array) {
            return Value.ofSet(collectionToSet(Arrays.asList(array)));
        }
        // Any other value is rendered as a string.
        return Value.ofString(o.toString());
    }

    private static Value numberToValue(Number number) {
        if (
            number instanceof Integer ||
            number instanceof Long ||
            number instanceof Short ||
            number instanceof Byte
        ) {
            return Value.ofLong(number.longValue());
        }
        double d = number.doubleValue();
        if (!Double.isNaN(d) && !Double.isInfinite(d) && d == Math.rint(d)) {
            // Whole doubles become longs, so 3.0 gives 3 while 2.5 gives "2.5". Whole values
            // beyond the long range clamp on the cast, so 1e20 gives 9223372036854775807.
            return Value.ofLong((long) d);
        }
        // Non-integral, NaN or infinite values stay strings.
        return Value.ofString(number.toString());
    }

    private static Set<Value> collectionToSet(Collection<?> collection) {
        // Null elements are dropped and equal values collapse, keeping first-seen order.
        Set<Value> set = new LinkedHashSet<>();
        for (Object element : collection) {
            Value v = toValue(element);
            if (v != null) {
                set.add(v);
            }
        }
        return set;
    }
}
