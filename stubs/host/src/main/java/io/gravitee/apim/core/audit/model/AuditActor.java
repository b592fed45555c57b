// Stand-in for the host's type: who did an audited action.
package io.gravitee.apim.core.audit.model;

import lombok.Builder;

@Builder
public record AuditActor(String userId, String userSource, String userSourceId) {}
