package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.UnknownUserIdException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserReferenceNotResolvableException;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceIdentityResolverPort;

import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.model.providers.User;
import io.gravitee.rest.api.service.IdentityService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * {@link AiWorkspaceIdentityResolverPort} backed by APIM: resolves a user id
 * against the user service, or looks an identity-provider reference up and maps
 * it to a local user by source, provisioning a new external user when the
 * principal is unknown locally.
 */
@Component
@AllArgsConstructor
public class AiWorkspaceIdentityResolver implements AiWorkspaceIdentityResolverPort {

    private final IdentityService identityService;
    private final UserService userService;

    /**
     * A blank userId counts as absent. A non-blank one ignores reference entirely, even if userId
     * is not found.
     */
    @Override
    public String resolveUserId(ExecutionContext ctx, @Nullable String userId, @Nullable String reference) {
        // An explicit user id takes precedence over the reference.
        if (userId != null && !userId.isBlank()) {
            try {
                // Returns the id the user service stores for this user, not the argument.
                return userService.findById(ctx, userId).getId();
            } catch (UserNotFoundException notLocal) {
                // A local lookup that fails does not fall back to reference.
                throw new UnknownUserIdException(userId);
            }
        }
        if (reference == null || reference.isBlank()) {
            // Fails when neither userId nor reference is given.
            throw new UserReferenceNotResolvableException();
        }
        // A reference the identity service cannot find fails and carries the reference.
        User providerUser = identityService.findByReference(reference).orElseThrow(() -> new UserReferenceNotResolvableException(reference));
        // Reuse an existing local user carrying the principal's source id.
        try {
            // The match is on source and source id within the caller's organization. A second call
            // for the same principal finds the user that the first call provisioned.
            return userService.findBySource(ctx.getOrganizationId(), providerUser.getSource(), providerUser.getSourceId(), false).getId();
        } catch (UserNotFoundException notProvisioned) {
            // Unknown principal: provision an external user from the provider's details.
            NewExternalUserEntity newUser = new NewExternalUserEntity();
            newUser.setFirstname(providerUser.getFirstname());
            newUser.setLastname(providerUser.getLastname());
            newUser.setEmail(providerUser.getEmail());
            newUser.setSource(providerUser.getSource());
            newUser.setSourceId(providerUser.getSourceId());
            newUser.setPicture(providerUser.getPicture());
            // The created user copies the provider's name, email, source and picture.
            return userService.create(ctx, newUser, true).getId();
        }
    }
}
