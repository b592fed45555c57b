package com.mineza.gamma.module.aim.core.authprofile.port.service_provider;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** SPI for publishing credentials to the Gravitee gateway. */
public interface AuthProfileGatewayPort {
    /** Whether publishing credentials to the gateway is active on this node. */
    default boolean enabled() {
        // Nodes that do not sync override this to false, which turns on the leftover-copy check in
        // GetAuthProfileUsagesUseCase.
        return true;
    }

    /**
     * The publish use case calls this only with a non-empty set of granted API ids.
     */
    void publish(AuthProfile authProfile, Set<String> allowedApiIds);

    boolean holds(String environmentId, UUID credentialId);

    void unpublish(String environmentId, UUID credentialId);

    /** What a gateway currently holds for an environment, enough to spot a copy that drifted and repair it. */
    Map<UUID, PublishedVersion> publishedVersions(String environmentId);

    record PublishedVersion(Instant updatedAt, Set<String> allowedApiIds) {
        public PublishedVersion {
            // Null becomes an empty set, and the copy makes equality with a granted set depend on
            // content only, whatever set type the caller used.
            allowedApiIds = allowedApiIds == null ? Set.of() : Set.copyOf(allowedApiIds);
        }
    }
}
