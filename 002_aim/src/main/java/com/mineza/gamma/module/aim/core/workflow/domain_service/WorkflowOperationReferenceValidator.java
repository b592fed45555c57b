/*
 * Checks that each step's operationId in a parsed Arazzo workflow map points at a real operation
 * of a source API the viewer can see. validate reads the source descriptions, then loadOperations
 * checks each source's API through the lookup port and fetches its operation ids. The readable
 * results go into a Sources record, and checkStep and checkQualified resolve every step against
 * it. All issues go into one shared list: source problems first, then step problems in document
 * order. A source that fails to load is reported once against its sourceDescriptions index, and
 * step checks stay silent about it.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import com.mineza.gamma.module.aim.core.apim_api.port.service_provider.ImportableApiLookupPort;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowSourceOperationsPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@DomainService
public class WorkflowOperationReferenceValidator {

    /**
     * Qualified ids take the form "$sourceDescriptions.<source>.<operation>"; only this prefix is
     * stripped before splitting.
     */
    private static final String QUALIFIED_PREFIX = "$sourceDescriptions.";

    private final WorkflowArazzoDocumentReader documentReader;
    private final WorkflowSourceOperationsPort sourceOperations;
    private final ImportableApiLookupPort apiLookup;

    public List<LinearArazzoValidator.ValidationIssue> validate(
        String organizationId,
        String environmentId,
        User viewer,
        Map<?, ?> root
    ) {
        // A missing or non-list workflows entry gives no issues rather than an error.
        if (!(root.get("workflows") instanceof List<?> workflows)) {
            return List.of();
        }

        List<WorkflowArazzoDocumentReader.SourceRef> sourceRefs;
        try {
            // A malformed sourceDescriptions block becomes a single issue and stops every later
            // check.
            sourceRefs = documentReader.readSourceDescriptions(root);
        } catch (ValidationDomainException e) {
            return List.of(new LinearArazzoValidator.ValidationIssue("sourceDescriptions", e.getMessage()));
        }
        // With no declared sources there is nothing to resolve ids against, so no step is checked.
        if (sourceRefs.isEmpty()) {
            return List.of();
        }

        List<LinearArazzoValidator.ValidationIssue> issues = new ArrayList<>();
        Map<String, Set<String>> operationsBySource = loadOperations(
            organizationId,
            environmentId,
            viewer,
            sourceRefs,
            issues
        );
        // Declared names include sources that failed to load, so qualified ids can tell an unknown
        // source from an unreadable one.
        Set<String> declaredSources = sourceRefs
            .stream()
            .map(WorkflowArazzoDocumentReader.SourceRef::name)
            .collect(Collectors.toSet());
        Sources sources = new Sources(declaredSources, operationsBySource);

        for (int i = 0; i < workflows.size(); i++) {
            // Skipped entries still advance i and j, so issue paths keep matching positions in the
            // document.
            if (!(workflows.get(i) instanceof Map<?, ?> workflow) || !(workflow.get("steps") instanceof List<?> steps)) {
                continue;
            }
            for (int j = 0; j < steps.size(); j++) {
                if (!(steps.get(j) instanceof Map<?, ?> step)) {
                    continue;
                }
                checkStep(
                    step,
                    sources,
                    "workflows[" + i + "].steps[" + j + "].operationId",
                    issues
                );
            }
        }
        return issues;
    }

    /**
     * Returns a map from source name to operation ids, in declaration order, holding only sources
     * that are visible and documented; each failure adds an issue and leaves the source out.
     */
    private Map<String, Set<String>> loadOperations(
        String organizationId,
        String environmentId,
        User viewer,
        List<WorkflowArazzoDocumentReader.SourceRef> sourceRefs,
        List<LinearArazzoValidator.ValidationIssue> issues
    ) {
        Map<String, Set<String>> operationsBySource = new LinkedHashMap<>();
        // several sources naming one API share a single operations lookup
        Map<String, Optional<Set<String>>> byApiId = new HashMap<>();
        for (int i = 0; i < sourceRefs.size(); i++) {
            WorkflowArazzoDocumentReader.SourceRef ref = sourceRefs.get(i);
            // Visibility is looked up once per source, even when several sources name the same
            // apiId.
            if (!visible(organizationId, environmentId, viewer, ref.apiId())) {
                issues.add(
                    new LinearArazzoValidator.ValidationIssue(
                        "sourceDescriptions[" + i + "]",
                        "Source '" +
                            ref.name() +
                            "' names API " +
                            ref.apiId() +
                            ", which does not exist or that you cannot access"
                    )
                );
                continue;
            }
            // Empty results are cached too, so an API without documentation is fetched once but
            // reported for every source that names it.
            Optional<Set<String>> operations = byApiId.computeIfAbsent(
                ref.apiId(),
                apiId -> sourceOperations.findOperationIds(environmentId, apiId)
            );
            if (operations.isEmpty()) {
                issues.add(
                    new LinearArazzoValidator.ValidationIssue(
                        "sourceDescriptions[" + i + "]",
                        "Source '" + ref.name() + "' has no OpenAPI documentation for API " + ref.apiId()
                    )
                );
                continue;
            }
            operationsBySource.put(ref.name(), operations.get());
        }
        return operationsBySource;
    }

    private boolean visible(String organizationId, String environmentId, User viewer, String apiId) {
        var status = apiLookup.find(organizationId, environmentId, apiId, viewer).status();
        // Any status other than NOT_FOUND and FORBIDDEN counts as visible.
        return status != ImportableApiLookupPort.Status.NOT_FOUND && status != ImportableApiLookupPort.Status.FORBIDDEN;
    }

    private static void checkStep(
        Map<?, ?> step,
        Sources sources,
        String path,
        List<LinearArazzoValidator.ValidationIssue> issues
    ) {
        Object operationIdObj = step.get("operationId");
        // Non-string ids are compared as text, so a numeric 42 becomes "42"; null and blank ids
        // are left unchecked.
        if (operationIdObj == null || String.valueOf(operationIdObj).isBlank()) {
            return;
        }
        String operationId = String.valueOf(operationIdObj);

        if (operationId.startsWith(QUALIFIED_PREFIX)) {
            checkQualified(operationId, sources, path, issues);
            return;
        }

        // bare ids only resolve when every source is readable; otherwise a missing op can't be pinned on any one API
        if (!sources.allReadable()) {
            return;
        }
        // A match in any one source is enough; an id present in two sources is not flagged as
        // ambiguous.
        boolean found = sources
            .operations()
            .values()
            .stream()
            .anyMatch(ops -> ops.contains(operationId));
        if (!found) {
            issues.add(
                new LinearArazzoValidator.ValidationIssue(
                    path,
                    "Operation '" + operationId + "' does not exist in any source"
                )
            );
        }
    }

    /**
     * Splits at the first dot after the prefix: "$sourceDescriptions.petstore.getPet" gives source
     * "petstore" and operation "getPet", "a.b.c" gives source "a" and operation "b.c", and with no
     * dot the operation is looked up as the empty string.
     */
    private static void checkQualified(
        String operationId,
        Sources sources,
        String path,
        List<LinearArazzoValidator.ValidationIssue> issues
    ) {
        String qualified = operationId.substring(QUALIFIED_PREFIX.length());
        int dot = qualified.indexOf('.');
        String sourceName = dot < 0 ? qualified : qualified.substring(0, dot);
        String operation = dot < 0 ? "" : qualified.substring(dot + 1);

        // Checked against declared names, not loaded ones, so a typo in the source name is
        // reported even when other sources failed.
        if (!sources.declared().contains(sourceName)) {
            issues.add(
                new LinearArazzoValidator.ValidationIssue(
                    path,
                    "operationId '" + operationId + "' names unknown source '" + sourceName + "'"
                )
            );
            return;
        }
        Set<String> operations = sources.operations().get(sourceName);
        if (operations == null) {
            // source is declared; the unreadable apiId was already reported against sourceDescriptions[i], don't double up
            return;
        }
        if (!operations.contains(operation)) {
            issues.add(
                new LinearArazzoValidator.ValidationIssue(
                    path,
                    "Operation '" + operation + "' does not exist in source '" + sourceName + "'"
                )
            );
        }
    }

    /**
     * Operation keys are always a subset of declared names, so equal sizes mean every declared
     * source loaded.
     */
    private record Sources(Set<String> declared, Map<String, Set<String>> operations) {
        boolean allReadable() {
            return operations.size() == declared.size();
        }
    }
}
