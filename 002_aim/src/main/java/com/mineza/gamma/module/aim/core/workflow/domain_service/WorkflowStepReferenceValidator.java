/*
 * Finds "$steps.<name>" references inside string values of each workflow and reports names that
 * match no stepId declared in that same workflow. validate collects the workflow's step ids with
 * stepIdsOf, then walk recurses through every map and list of the workflow. Each string reaches
 * checkText, which uses namesKnownStep and leadingName to judge each reference. Issue paths are
 * built while recursing, for example workflows[0].steps[2].parameters[0].value.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DomainService
public class WorkflowStepReferenceValidator {

    private static final String STEPS = "$steps.";
    /**
     * These keys are skipped at any depth, in workflows and steps alike.
     */
    private static final Set<String> PROSE_FIELDS = Set.of("summary", "description", "title");

    public List<LinearArazzoValidator.ValidationIssue> validate(Map<?, ?> root) {
        if (!(root.get("workflows") instanceof List<?> workflows)) {
            return List.of();
        }
        List<LinearArazzoValidator.ValidationIssue> issues = new ArrayList<>();
        for (int i = 0; i < workflows.size(); i++) {
            if (!(workflows.get(i) instanceof Map<?, ?> workflow) || !(workflow.get("steps") instanceof List<?> steps)) {
                continue;
            }
            // Step ids are scoped per workflow, so a reference to a step in another workflow is
            // reported as missing.
            walk(workflow, stepIdsOf(steps), "workflows[" + i + "]", issues);
        }
        return issues;
    }

    /**
     * Null and blank stepIds are ignored; other values are compared by their string form.
     */
    private static Set<String> stepIdsOf(List<?> steps) {
        Set<String> stepIds = new HashSet<>();
        for (Object step : steps) {
            if (
                step instanceof Map<?, ?> map &&
                map.get("stepId") != null &&
                !String.valueOf(map.get("stepId")).isBlank()
            ) {
                stepIds.add(String.valueOf(map.get("stepId")));
            }
        }
        return stepIds;
    }

    private static void walk(
        Object node,
        Set<String> stepIds,
        String path,
        List<LinearArazzoValidator.ValidationIssue> issues
    ) {
        if (node instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // free text that quotes an expression isn't itself an expression
                if (PROSE_FIELDS.contains(key)) {
                    continue;
                }
                walk(entry.getValue(), stepIds, path + "." + key, issues);
            }
        } else if (node instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                walk(list.get(i), stepIds, path + "[" + i + "]", issues);
            }
        } else if (node instanceof String text) {
            checkText(text, stepIds, path, issues);
        }
    }

    /**
     * Every occurrence in the string is examined, but each unknown name is reported once per
     * string: "$steps.x.a and $steps.x.b", with no step x, gives one issue.
     */
    private static void checkText(
        String text,
        Set<String> stepIds,
        String path,
        List<LinearArazzoValidator.ValidationIssue> issues
    ) {
        Set<String> reported = new HashSet<>();
        int at = text.indexOf(STEPS);
        while (at >= 0) {
            String rest = text.substring(at + STEPS.length());
            if (!namesKnownStep(rest, stepIds)) {
                // The name is empty when the prefix is followed by a non-name character or ends
                // the text, and that gets its own message.
                String name = leadingName(rest);
                if (reported.add(name)) {
                    issues.add(
                        new LinearArazzoValidator.ValidationIssue(
                            path,
                            name.isEmpty()
                                ? "'$steps.' does not name a step"
                                : "'$steps." + name + "' references step '" + name + "', which does not exist"
                        )
                    );
                }
            }
            // The search resumes right after the prefix, so back-to-back references are all found.
            at = text.indexOf(STEPS, at + STEPS.length());
        }
    }

    // prefix alone isn't enough: fetchContract must not ride on fetch
    private static boolean namesKnownStep(String rest, Set<String> stepIds) {
        // A step id matches only when it is followed by the end of the text or a character outside
        // the name set, such as the dot in "fetch.outputs".
        for (String stepId : stepIds) {
            if (rest.startsWith(stepId) && (rest.length() == stepId.length() || !isNameChar(rest.charAt(stepId.length())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the longest run of name characters at the start, or "" if there is none.
     */
    private static String leadingName(String rest) {
        int end = 0;
        while (end < rest.length() && isNameChar(rest.charAt(end))) {
            end++;
        }
        return rest.substring(0, end);
    }

    private static boolean isNameChar(char c) {
        // Letters and digits are Unicode-aware; a dot or bracket ends a name.
        return Character.isLetterOrDigit(c) || c == '_' || c == '-';
    }
}
