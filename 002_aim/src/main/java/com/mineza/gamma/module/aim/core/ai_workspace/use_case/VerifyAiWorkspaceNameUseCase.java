/*
 * Checks whether a proposed AI workspace name is acceptable and returns the verification result.
 * When an id is given, the matching workspace is loaded and passed to the validation service as
 * the current workspace; otherwise null is passed.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceNameValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceNameVerification;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class VerifyAiWorkspaceNameUseCase {

    private final AiWorkspaceNameValidationDomainService nameValidation;
    private final AiWorkspaceApimReaderPort reader;

    public Output execute(Input input) {
        // An id that matches no workspace falls back to null instead of throwing, so the check
        // then runs exactly as it would with no id given.
        AiWorkspace current = input.aiWorkspaceId() == null
            ? null
            : reader.get(input.executionContext(), input.aiWorkspaceId()).orElse(null);
        return new Output(nameValidation.verify(input.name(), input.executionContext(), current));
    }

    public record Input(ExecutionContext executionContext, String name, @Nullable String aiWorkspaceId) {
        /**
         * Lets callers check a name with no existing workspace; it sets aiWorkspaceId to null,
         * which skips the lookup.
         */
        public Input(ExecutionContext executionContext, String name) {
            this(executionContext, name, null);
        }
    }

    public record Output(AiWorkspaceNameVerification verification) {}
}
