package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Emits Providers audit-trail events: every change and every connection test. The caller
 * context supplies the organization/environment/user.
 */
public interface ProviderAuditPort {

    /**
     * Receives the provider returned by save, after the write.
     */
    void providerCreated(AuditContext context, Provider provider);

    /**
     * Both states are passed so the event can record what changed.
     */
    void providerUpdated(AuditContext context, Provider before, Provider after);

    /**
     * Receives the provider as loaded before deletion, since it is already removed when this is
     * called.
     */
    void providerDeleted(AuditContext context, Provider provider);

    /**
     * Records a connection test and whether the endpoint was reached.
     */
    void connectionTested(AuditContext context, ProviderConnection connection,
            @Nullable UUID authProfileId, @Nullable UUID previousAuthProfileId, boolean reached);
}
