/*
 * Turns a requested credential owner into a user id. An explicit user id is looked up through the
 * user service; otherwise the reference goes to the workspace identity resolver. Every not-found
 * outcome on either path, whether an exception or a null result from the user lookup, becomes
 * CredentialOwnerNotFoundException.
 */
package com.mineza.gamma.module.aim.infra.adapter.authprofile;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserReferenceNotResolvableException;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceIdentityResolverPort;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialOwnerNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.model.RequestedOwner;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.CredentialOwnerPort;

import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Translates the workspace-identity port's not-resolvable outcome into the
 * credential module's own not-found signal, so the API layer needs no
 * knowledge of either upstream port. */
@Component
@RequiredArgsConstructor
public class ApimCredentialOwnerAdapter implements CredentialOwnerPort {

    private final UserService userService;
    private final AiWorkspaceIdentityResolverPort identities;

    @Override
    public String resolve(String organizationId, String environmentId, RequestedOwner requested) {
        var ctx = new ExecutionContext(organizationId, environmentId);
        // A userId takes precedence, and the reference is consulted only when userId is null.
        if (requested.userId() != null) {
            UserEntity user;
            try {
                user = userService.findById(ctx, requested.userId());
            } catch (UserNotFoundException unknown) {
                throw new CredentialOwnerNotFoundException();
            }
            // The returned id comes from the stored user, not from the request, and a user without
            // an id counts as absent.
            if (user == null || user.getId() == null) {
                throw new CredentialOwnerNotFoundException();
            }
            return user.getId();
        }
        try {
            // The second argument is passed as null. Only the not-resolvable exception is
            // translated; any other failure propagates unchanged.
            return identities.resolveUserId(ctx, null, requested.reference());
        } catch (UserReferenceNotResolvableException unknown) {
            throw new CredentialOwnerNotFoundException();
        }
    }
}
