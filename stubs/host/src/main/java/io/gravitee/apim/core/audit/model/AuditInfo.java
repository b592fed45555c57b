// Stand-in for the host's type: where and by whom an audited action happens.
package io.gravitee.apim.core.audit.model;

import lombok.Builder;

@Builder
public record AuditInfo(String organizationId, String environmentId, AuditActor actor) {}
