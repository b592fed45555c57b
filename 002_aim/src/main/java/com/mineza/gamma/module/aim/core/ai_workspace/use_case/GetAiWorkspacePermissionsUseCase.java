/*
 * Passes the context, workspace id and user straight to the permissions port, with no workspace
 * existence check here.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspacePermissionsPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * Resolves the permissions the current user holds on the workspace.
 */
@UseCase
@AllArgsConstructor
public class GetAiWorkspacePermissionsUseCase {

    private final AiWorkspacePermissionsPort permissions;

    public Output execute(Input input) {
        return new Output(permissions.permissionsOf(input.executionContext(), input.aiWorkspaceId(), input.user()));
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId) {}

    public record Output(Map<String, String> permissions) {
        /**
         * Map.copyOf stores an unmodifiable copy, detaching Output from the port's map; it throws
         * NullPointerException on a null map, key or value.
         */
        public Output {
            permissions = Map.copyOf(permissions);
        }
    }
}
