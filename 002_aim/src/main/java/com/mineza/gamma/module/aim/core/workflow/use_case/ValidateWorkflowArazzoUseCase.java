/*
 * Runs the draft validator on caller-supplied Arazzo text, without loading or saving any workflow
 * tool. It returns the full result, valid or not, so issues can be shown before publish, which
 * makes the same validator call and fails on any issue.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.workflow.domain_service.LinearArazzoValidator;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowDraftValidator;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ValidateWorkflowArazzoUseCase {

    private final WorkflowDraftValidator draftValidator;

    public record Input(String organizationId, String environmentId, User viewer, String draftArazzo) {}

    public record Output(LinearArazzoValidator.ValidationResult result) {}

    public Output execute(Input input) {
        return new Output(draftValidator.validate(
                input.organizationId(),
                input.environmentId(),
                input.viewer(),
                input.draftArazzo()));
    }
}
