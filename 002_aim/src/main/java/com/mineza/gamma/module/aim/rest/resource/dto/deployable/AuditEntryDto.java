/*
 * Flattens a core audit entry into a response record, copying the actor and target into small
 * nested records so the JSON carries plain strings rather than core model types. createdAt is
 * written as a string instead of a numeric timestamp.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.module.aim.core.deployable.model.AuditEntry;

import java.time.Instant;
import java.util.Map;

public record AuditEntryDto(
        String id,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant createdAt,
        String event,
        Actor actor,
        Target target,
        Map<String, String> properties,
        String patch) {

    /**
     * Copies every field as it is; actor and target must be non-null, or the chained accessor
     * calls throw NullPointerException.
     */
    public static AuditEntryDto from(AuditEntry e) {
        return new AuditEntryDto(
                e.id(),
                e.createdAt(),
                e.event(),
                new Actor(e.actor().id(), e.actor().displayName()),
                new Target(e.target().type(), e.target().id(), e.target().name()),
                e.properties(),
                e.patch());
    }

    public record Actor(String id, String displayName) {}
    public record Target(String type, String id, String name) {}
}
