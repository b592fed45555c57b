// Stand-in for the host's type: an audit entry of an environment.
package io.gravitee.apim.core.audit.model;

import io.gravitee.apim.core.audit.model.event.AuditEvent;
import java.time.ZonedDateTime;
import java.util.Map;
import lombok.Builder;

@Builder
public record EnvironmentAuditLogEntity(
    String organizationId,
    String environmentId,
    AuditEvent event,
    AuditActor actor,
    Map<AuditProperties, String> properties,
    Object oldValue,
    Object newValue,
    ZonedDateTime createdAt
) {}
