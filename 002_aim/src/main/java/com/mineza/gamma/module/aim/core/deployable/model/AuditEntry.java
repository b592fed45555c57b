/*
 * One audit record of a deployable: when it happened, the event name, who acted and on what, extra
 * key-value properties, and an optional patch text.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.time.Instant;
import java.util.Map;
import org.jspecify.annotations.Nullable;

public record AuditEntry(
    String id,
    Instant createdAt,
    String event,
    Actor actor,
    Target target,
    Map<String, String> properties,
    @Nullable String patch
) {
    public record Actor(String id, String displayName) {}

    public record Target(String type, String id, @Nullable String name) {}
}
