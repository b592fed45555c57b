// Stand-in for the host's type: an audit entry of an API product.
package io.gravitee.apim.core.audit.model;

import io.gravitee.apim.core.audit.model.event.AuditEvent;
import java.time.ZonedDateTime;
import java.util.Map;
import lombok.Builder;

@Builder
public record ApiProductAuditLogEntity(
    String organizationId,
    String environmentId,
    String apiProductId,
    AuditEvent event,
    AuditActor actor,
    Map<AuditProperties, String> properties,
    Object oldValue,
    Object newValue,
    ZonedDateTime createdAt
) {}
