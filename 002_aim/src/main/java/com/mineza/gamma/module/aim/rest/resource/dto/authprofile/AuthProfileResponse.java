package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderPropagationResponse;

import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Wire shape of an auth profile for API callers. Credential material is absent, so an API consumer
 * sees only identity, strategy, expiry, origin, and audit timestamps.
 */
public record AuthProfileResponse(
        UUID id,
        String name,
        AuthProfileStrategy strategy,
        OwnerDto owner,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant expiresAt,
        AuthProfileOrigin origin,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant createdAt,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updatedAt,
        /** Last time the credential was rotated, if ever; serialized even when {@code null}. */
        @JsonInclude(JsonInclude.Include.ALWAYS) @JsonFormat(shape = JsonFormat.Shape.STRING)
                @Nullable Instant credentialsRotatedAt,
        /** The service the profile refers to, if any; serialized even when {@code null}. */
        @JsonInclude(JsonInclude.Include.ALWAYS) @Nullable String serviceId,
        /** The non-secret credential shape callers must author against; omitted when absent. */
        @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable AuthProfileCredentialContextDto credentialContext,
        /** Whether the credential can be managed locally. */
        boolean manageable,
        /** Propagation state of the profile; omitted when absent. */
        @JsonInclude(JsonInclude.Include.NON_NULL) @Nullable ProviderPropagationResponse propagation) {

    /** Same profile, with {@link #propagation} attached or replaced. */
    public AuthProfileResponse withPropagation(@Nullable ProviderPropagationResponse propagation) {
        // The constructor is positional. Every component must be passed in declaration order, and
        // any new component added here too. Swapping two Instants or two Strings would still
        // compile and silently exchange values on the wire. Only propagation changes. All other
        // fields, credentialContext included, are carried over from this instance, so the copy
        // reveals nothing beyond the original.
        return new AuthProfileResponse(
                id,
                name,
                strategy,
                owner,
                expiresAt,
                origin,
                createdAt,
                updatedAt,
                credentialsRotatedAt,
                serviceId,
                credentialContext,
                manageable,
                propagation);
    }
}
