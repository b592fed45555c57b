/*
 * Turns credential lifecycle calls into environment audit log entries. Each public method picks an
 * event from CredentialAuditEvent and an entry shape, and record sends the result to the audit
 * domain service. Creation and deletion log a single CredentialAuditView, updates and rotations
 * log an Edit with before and after views, and owner changes log an OwnerChange. The entry always
 * goes in newValue and oldValue stays null, so any earlier state is carried inside the entry
 * itself.
 */
package com.mineza.gamma.module.aim.infra.adapter.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialAuditPort;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;

import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Writes audit records through APIM's environment-scoped audit service.
 */
@Component
@RequiredArgsConstructor
public class CredentialAuditAdapter implements CredentialAuditPort {

    private final AuditDomainService auditService;

    @Override
    public void created(AuditContext context, AuthProfile credential) {
        record(context, CredentialAuditEvent.CREDENTIAL_CREATED, CredentialAuditView.of(credential));
    }

    @Override
    public void updated(AuditContext context, AuthProfile before, AuthProfile after) {
        record(context, CredentialAuditEvent.CREDENTIAL_UPDATED, Edit.of(before, after));
    }

    @Override
    public void rotated(AuditContext context, AuthProfile before, AuthProfile after) {
        record(context, CredentialAuditEvent.CREDENTIAL_ROTATED, Edit.of(before, after));
    }

    @Override
    public void deleted(AuditContext context, AuthProfile credential) {
        record(context, CredentialAuditEvent.CREDENTIAL_DELETED, CredentialAuditView.of(credential));
    }

    @Override
    public void ownerChanged(AuditContext context, AuthProfile credential, @Nullable String previousOwner, boolean created) {
        // The created flag becomes atCreation, recording whether the ownership change came with
        // the credential's creation. previousOwner and the current owner may both be null.
        record(context, CredentialAuditEvent.CREDENTIAL_OWNER_CHANGED, new OwnerChange(credential.id(), credential.name(), previousOwner, credential.owner(), created));
    }

    private void record(AuditContext context, CredentialAuditEvent event, Object entry) {
        // Organization, environment and acting user come from the context. Properties are an empty
        // map, and the timestamp is taken from the system clock in the default time zone.
        auditService.createEnvironmentAuditLog(
            EnvironmentAuditLogEntity
                .builder()
                .organizationId(context.organizationId())
                .environmentId(context.environmentId())
                .actor(AuditActor.builder().userId(context.userId()).build())
                .properties(Map.of())
                .event(event)
                .oldValue(null)
                .newValue(entry)
                .createdAt(ZonedDateTime.now())
                .build()
        );
    }

    /** The audited shape of a credential. The secret is deliberately
     * excluded, keeping key material out of the audit trail. */
    record CredentialAuditView(
        UUID credentialId,
        String credentialName,
        String strategy,
        @Nullable String serviceId,
        @Nullable String owner,
        @Nullable String expiresAt,
        String origin,
        @Nullable String credentialsRotatedAt
    ) {
        /**
         * Strategy and origin are stored by enum name, and the two instants as ISO-8601 text or
         * null.
         */
        static CredentialAuditView of(AuthProfile credential) {
            return new CredentialAuditView(
                credential.id(),
                credential.name(),
                credential.strategy().name(),
                credential.serviceId(),
                credential.owner(),
                text(credential.expiresAt()),
                credential.origin().name(),
                text(credential.credentialsRotatedAt())
            );
        }

        private static @Nullable String text(@Nullable Instant instant) {
            return instant == null ? null : instant.toString();
        }
    }

    /**
     * Pairs two full views, so an update or rotation entry shows every audited field on both
     * sides, whether it changed or not.
     */
    record Edit(CredentialAuditView before, CredentialAuditView after) {
        static Edit of(AuthProfile before, AuthProfile after) {
            return new Edit(CredentialAuditView.of(before), CredentialAuditView.of(after));
        }
    }

    /** Ownership is audited as its own record, separate from field edits. */
    record OwnerChange(UUID credentialId, String credentialName, @Nullable String previousOwner, @Nullable String owner, boolean atCreation) {}
}
