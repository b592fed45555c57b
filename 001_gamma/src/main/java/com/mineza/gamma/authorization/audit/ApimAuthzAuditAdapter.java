package com.mineza.gamma.authorization.audit;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;

import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;

import java.time.ZonedDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/** Writes authorization audit entries to the host's environment audit log. */
@RequiredArgsConstructor
public class ApimAuthzAuditAdapter implements AuthzAuditPort {

    private final AuditDomainService auditDomainService;

    @Override
    public void record(AuthzAuditEntry entry) {
        String event = entry.event();
        auditDomainService.createEnvironmentAuditLog(
            EnvironmentAuditLogEntity.builder()
                .organizationId(entry.caller().organizationId())
                .environmentId(entry.caller().environmentId())
                .event(() -> event)
                .actor(AuditActor.builder().userId(entry.caller().userId()).build())
                .properties(Map.of())
                .oldValue(entry.before())
                .newValue(entry.after())
                .createdAt(ZonedDateTime.now())
                .build()
        );
    }
}
