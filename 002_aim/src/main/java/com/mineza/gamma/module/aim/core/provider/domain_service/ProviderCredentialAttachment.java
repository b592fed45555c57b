package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Whether a provider edit attaches its credential rather than keeping one it already holds. */
public final class ProviderCredentialAttachment {

    private ProviderCredentialAttachment() {}

    /**
     * Attaching is a new provider, a switch to a different credential, or a change of the
     * connection's service type.
     */
    public static boolean isAttach(
        @Nullable Provider stored,
        @Nullable UUID authProfileId,
        ProviderConnection connection
    ) {
        // A null stored provider always attaches. Objects.equals treats two null credential ids as
        // unchanged. A service type change re-attaches even when the credential id is the same.
        return stored == null
            || !Objects.equals(stored.authProfileId(), authProfileId)
            || !stored.connection().serviceType().equals(connection.serviceType());
    }
}
