/*
 * Checks a draft Arazzo document for display to a user by parsing it once and running three
 * validators on the parsed root: structure, step references and operation references. Their issues
 * are concatenated into a single result, and only the operation-reference check receives the
 * organization, environment and viewer.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@DomainService
@RequiredArgsConstructor
public class WorkflowDraftValidator {

    private final LinearArazzoValidator structure;
    private final WorkflowStepReferenceValidator stepReferences;
    private final WorkflowOperationReferenceValidator operationReferences;

    public LinearArazzoValidator.ValidationResult validate(String organizationId, String environmentId, User viewer, String draftArazzo) {
        LinearArazzoValidator.ParsedDraft draft = LinearArazzoValidator.parse(draftArazzo);
        // A null root means parsing failed, and the parse issue alone is returned without running
        // the validators.
        if (draft.root() == null) {
            return LinearArazzoValidator.ValidationResult.invalid(List.of(draft.issue()));
        }
        // All three validators run even when an earlier one reports issues, so the caller sees
        // every problem at once, in structure, step, operation order.
        ArrayList<LinearArazzoValidator.ValidationIssue> issues = new ArrayList<>(structure.validate(draft.root()).issues());
        issues.addAll(stepReferences.validate(draft.root()));
        issues.addAll(operationReferences.validate(organizationId, environmentId, viewer, draft.root()));
        return issues.isEmpty() ? LinearArazzoValidator.ValidationResult.ok() : LinearArazzoValidator.ValidationResult.invalid(List.copyOf(issues));
    }
}
