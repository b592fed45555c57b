/*
 * Implements the provider audit port by writing one environment audit log entry for each provider
 * change or connection test. Each port method picks an event and the old and new values, and the
 * shared record method builds the entry from the audit context. Providers are reduced to a
 * ProviderView and tests to a ConnectionTestView, and those views are what gets logged.
 */
package com.mineza.gamma.module.aim.infra.adapter.provider;

import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderAuditPort;

import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;
import io.gravitee.apim.core.audit.model.event.AuditEvent;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/** Records the providers' audit trail (changes and connection tests) through the host's audit service. */
@Component
@RequiredArgsConstructor
public class ProviderAuditRecorder implements ProviderAuditPort {

    private final AuditDomainService auditService;

    @Override
    public void providerCreated(AuditContext context, Provider provider) {
        // A creation has no old value, only the new view.
        record(context, ProviderAuditEvent.PROVIDER_CREATED, null, view(provider));
    }

    @Override
    public void providerUpdated(AuditContext context, Provider before, Provider after) {
        // An update logs the views of both the provider before and after the change.
        record(context, ProviderAuditEvent.PROVIDER_UPDATED, view(before), view(after));
    }

    @Override
    public void providerDeleted(AuditContext context, Provider provider) {
        // A deletion logs the old view and no new value.
        record(context, ProviderAuditEvent.PROVIDER_DELETED, view(provider), null);
    }

    @Override
    public void connectionTested(AuditContext context, ProviderConnection connection, @Nullable UUID authProfileId,
            @Nullable UUID previousAuthProfileId, boolean reached) {
        // A test logs only a new value. It holds the service type, the target URI, both the
        // current and previous auth profile ids, and whether the target was reached.
        record(context, ProviderAuditEvent.PROVIDER_CONNECTION_TESTED, null,
            new ConnectionTestView(connection.serviceType(), connection.targetUri(), authProfileId, previousAuthProfileId, reached));
    }

    private void record(AuditContext context, ProviderAuditEvent event, @Nullable Object oldValue, @Nullable Object newValue) {
        // Every entry takes its organization, environment and user from the context. The
        // properties map is empty, and the time is set when the entry is written.
        auditService.createEnvironmentAuditLog(
            EnvironmentAuditLogEntity.builder()
                .organizationId(context.organizationId())
                .environmentId(context.environmentId())
                .actor(AuditActor.builder().userId(context.userId()).build())
                .properties(Map.of())
                .event(event)
                .oldValue(oldValue)
                .newValue(newValue)
                .createdAt(ZonedDateTime.now())
                .build()
        );
    }

    /** The audited fields of a provider: no connection headers, which may carry secrets. */
    private static ProviderView view(Provider provider) {
        // Models are logged as a count, not as a list.
        return new ProviderView(provider.id(), provider.name(), provider.slug(), provider.connection().serviceType(),
            provider.connection().targetUri(), provider.authProfileId(), provider.models().size());
    }

    /**
     * Event names used for the provider audit entries.
     */
    public enum ProviderAuditEvent implements AuditEvent {
        PROVIDER_CREATED,
        PROVIDER_UPDATED,
        PROVIDER_DELETED,
        PROVIDER_CONNECTION_TESTED,
    }

    /**
     * The old and new value for provider events.
     */
    record ProviderView(UUID id, String name, String slug, String serviceType, String targetUri, @Nullable UUID authProfileId, int models) {}

    /**
     * The new value for a connection test event.
     */
    record ConnectionTestView(String serviceType, String targetUri, @Nullable UUID authProfileId, @Nullable UUID previousAuthProfileId, boolean reached) {}
}
