/*
 * Checks an Arazzo YAML draft without stopping at the first problem: validate(String) parses via
 * ArazzoYaml, then validate(Map) checks the version and walks each workflow. For each workflow a
 * first pass gathers stepIds, a graph pass rejects control-flow cycles, and a second pass checks
 * each step's operation, actions and dependencies against those ids. Every check appends to one
 * shared issue list, and each issue carries a dotted, indexed path such as
 * workflows[0].steps[2].onSuccess[1].
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;

/**
 * Deterministic structural validator for the bounded linear Arazzo subset.
 *
 * <p>Accepted:
 *   <ul>
 *     <li>Workflows with ordered steps and {@code dependsOn} references to existing steps</li>
 *     <li>Steps referencing an {@code operationId} or {@code operationRef}</li>
 *     <li>{@code onSuccess}: {@code end} or {@code goto} (no self-jump)</li>
 *     <li>{@code onFailure}: {@code end} or {@code retry} (bounded retryLimit/retryAfter)</li>
 *   </ul>
 *
 * <p>Rejected: other action types and control-flow cycles.
 *
 * <p>Does not execute any steps, load OpenAPI definitions, or resolve authentication.
 */
@DomainService
public class LinearArazzoValidator {

    /**
     * Exceeding this adds an issue but does not stop the workflow's remaining checks.
     */
    private static final int MAX_STEPS_PER_WORKFLOW = 100;
    /**
     * Upper bound, inclusive, for a retry action's retryLimit; the lower bound is 1.
     */
    private static final int MAX_RETRY_LIMIT = 10;
    /**
     * Upper bound, inclusive, for retryAfter in seconds; the lower bound is 0.
     */
    private static final int MAX_RETRY_AFTER_SECONDS = 3600; // 1h hard cap

    /**
     * path points into the draft, for example workflows[0].steps[1].stepId, so callers can show
     * each message next to its field.
     */
    public record ValidationIssue(String path, String message) {}

    /**
     * valid is true exactly when issues is empty, as long as results come from the two factories
     * below.
     */
    public record ValidationResult(boolean valid, List<ValidationIssue> issues) {
        public static ValidationResult ok() {
            return new ValidationResult(true, List.of());
        }

        /**
         * Callers pass a non-empty list; validate(Map) only calls this when at least one issue was
         * collected.
         */
        public static ValidationResult invalid(List<ValidationIssue> issues) {
            return new ValidationResult(false, issues);
        }
    }

    /**
     * @param root parsed document, or {@code null} when {@code issue} holds the reason it could not parse
     */
    record ParsedDraft(@Nullable Map<?, ?> root, @Nullable ValidationIssue issue) {}

    /**
     * Parses one Arazzo YAML document, defensively. Does not read any file or fetch any reference.
     */
    static ParsedDraft parse(String yamlContent) {
        // Null and whitespace-only input never reach the YAML engine, so they get a clearer
        // message than an engine error would give.
        if (yamlContent == null || yamlContent.isBlank()) {
            return new ParsedDraft(null, new ValidationIssue("draftArazzo", "Arazzo YAML is required"));
        }
        final Object parsed;
        try {
            // Parsing goes through ArazzoYaml so the size, alias and duplicate-key limits always
            // apply to draft input.
            parsed = ArazzoYaml.load(yamlContent);
        } catch (YamlEngineException exception) {
            // The engine already refuses a billion-laughs alias bomb and duplicate keys.
            return new ParsedDraft(null, new ValidationIssue("draftArazzo", "Invalid YAML: " + exception.getMessage()));
        }
        // A top-level list or scalar, such as "- a" or "hello", parses fine but is rejected here
        // because every later lookup needs named fields.
        if (!(parsed instanceof Map<?, ?> root)) {
            return new ParsedDraft(null, new ValidationIssue("draftArazzo", "Arazzo document must be a YAML mapping"));
        }
        // Exactly one of root and issue is non-null in every ParsedDraft this method returns.
        return new ParsedDraft(root, null);
    }

    /**
     * Parses and validates one Arazzo YAML document.
     */
    public ValidationResult validate(String yamlContent) {
        final ParsedDraft draft = parse(yamlContent);
        // When parsing fails the single parse issue is the whole result, so structural checks
        // never run on an unparsed draft.
        return draft.root() == null ? ValidationResult.invalid(List.of(draft.issue())) : validate(draft.root());
    }

    /**
     * Version and workflow checks are independent, so one document can collect issues from both.
     */
    ValidationResult validate(Map<?, ?> root) {
        final List<ValidationIssue> issues = new ArrayList<>();

        // 1. arazzo field
        validateArazzoVersion(root, issues);

        // 2. workflows
        validateWorkflows(root, issues);

        return issues.isEmpty() ? ValidationResult.ok() : ValidationResult.invalid(issues);
    }

    private void validateArazzoVersion(Map<?, ?> root, List<ValidationIssue> issues) {
        // Only presence and prefix are checked; the rest of the root map is not examined here.
        final Object arazzo = root.get("arazzo");
        if (arazzo == null) {
            issues.add(new ValidationIssue("arazzo", "Missing required field 'arazzo'"));
            return;
        }
        // YAML may load an unquoted version as a number, so String.valueOf normalises it: arazzo:
        // 1.0 loads as 1.0 and still passes, while "2.0.0" fails the prefix test below.
        final String version = String.valueOf(arazzo);
        if (!version.startsWith("1.0") && !version.startsWith("1.1")) {
            issues.add(new ValidationIssue("arazzo", "Unsupported Arazzo version: " + version + " (expected 1.0.x or 1.1.x)"));
        }
    }

    private void validateWorkflows(Map<?, ?> root, List<ValidationIssue> issues) {
        final Object workflowsObj = root.get("workflows");
        // A missing key, a non-list value and an empty list all produce this same issue.
        if (!(workflowsObj instanceof List<?> workflows) || workflows.isEmpty()) {
            issues.add(new ValidationIssue("workflows", "At least one workflow is required"));
            return;
        }

        for (int i = 0; i < workflows.size(); i++) {
            final Object workflowObj = workflows.get(i);
            // Non-map entries are reported and skipped so the remaining workflows are still
            // checked.
            if (!(workflowObj instanceof Map<?, ?> workflow)) {
                issues.add(new ValidationIssue("workflows[" + i + "]", "Workflow must be a mapping"));
                continue;
            }
            // The index in the path keeps issues from different workflows apart even when they
            // have the same stepIds.
            validateLinearWorkflow(workflow, "workflows[" + i + "]", issues);
        }
    }

    private void validateLinearWorkflow(
        Map<?, ?> workflow,
        String path,
        List<ValidationIssue> issues
    ) {
        final Object stepsObj = workflow.get("steps");
        // Without any steps there is nothing to cross-reference, so the remaining workflow checks
        // are skipped.
        if (!(stepsObj instanceof List<?> steps) || steps.isEmpty()) {
            issues.add(new ValidationIssue(path + ".steps", "At least one step is required"));
            return;
        }

        if (steps.size() > MAX_STEPS_PER_WORKFLOW) {
            issues.add(new ValidationIssue(path + ".steps", "Workflow has " + steps.size() + " steps; maximum is " + MAX_STEPS_PER_WORKFLOW));
        }

        // Collect all stepIds for cross-reference validation
        final Set<String> stepIds = new HashSet<>();
        // All ids are collected before any step is checked, so goto, retry and dependsOn may point
        // at later steps as well as earlier ones.
        for (int i = 0; i < steps.size(); i++) {
            final Object stepObj = steps.get(i);
            if (!(stepObj instanceof Map<?, ?> step)) {
                issues.add(new ValidationIssue(path + ".steps[" + i + "]", "Step must be a mapping"));
                continue;
            }
            final Object stepId = step.get("stepId");
            // Blank or missing ids are left out of the set; validateLinearStep reports them, and
            // references to them then also fail to match.
            if (stepId != null && !String.valueOf(stepId).isBlank()) {
                stepIds.add(String.valueOf(stepId));
            }
        }

        // Validate step graph has no cycles (bounded loops only)
        validateNoCycles(steps, path, issues);

        // Validate each step
        for (int i = 0; i < steps.size(); i++) {
            final Object stepObj = steps.get(i);
            // Non-map steps were already reported in the first pass, so they are skipped silently
            // here to avoid duplicate issues.
            if (!(stepObj instanceof Map<?, ?> step)) continue;
            validateLinearStep(step, stepIds, path + ".steps[" + i + "]", issues);
        }
    }

    private void validateLinearStep(
        Map<?, ?> step,
        Set<String> stepIds,
        String path,
        List<ValidationIssue> issues
    ) {
        final Object stepId = step.get("stepId");
        // The id is stringified, so a numeric stepId such as 3 counts as present and matches
        // references written as "3".
        if (stepId == null || String.valueOf(stepId).isBlank()) {
            issues.add(new ValidationIssue(path + ".stepId", "stepId is required"));
        }

        // Each step needs an operationId or an operationRef
        final Object operationId = step.get("operationId");
        final Object operationRef = step.get("operationRef");
        // Either field is enough; a step carrying both passes, and blank strings count as absent.
        if ((operationId == null || String.valueOf(operationId).isBlank())
            && (operationRef == null || String.valueOf(operationRef).isBlank())) {
            issues.add(new ValidationIssue(path, "Each step requires operationId or operationRef"));
        }

        // onSuccess: only end or goto
        validateSuccessActions(step, stepId, stepIds, path, issues);

        // onFailure: only end or retry
        validateFailureActions(step, stepIds, path, issues);

        // dependsOn: must reference existing stepIds
        validateDependsOn(step, stepIds, path, issues);
    }

    private void validateSuccessActions(
        Map<?, ?> step,
        Object stepId,
        Set<String> stepIds,
        String path,
        List<ValidationIssue> issues
    ) {
        final Object onSuccess = step.get("onSuccess");
        // A non-list onSuccess, such as a single map, is not reported and is treated as absent.
        if (!(onSuccess instanceof List<?> successActions)) {
            return; // Absent onSuccess is fine
        }
        for (int j = 0; j < successActions.size(); j++) {
            final Object actionObj = successActions.get(j);
            if (!(actionObj instanceof Map<?, ?> actionMap)) {
                issues.add(new ValidationIssue(path + ".onSuccess[" + j + "]", "Success action must be a mapping"));
                continue;
            }
            // A missing type becomes an empty string, which fails the check below and is reported
            // as an unsupported action.
            final String typeStr = actionTypeOf(actionMap);
            if (!"end".equals(typeStr) && !"goto".equals(typeStr)) {
                issues.add(
                    new ValidationIssue(
                        path + ".onSuccess[" + j + "]",
                        "onSuccess only supports 'goto' and 'end' actions (remove '" + typeStr + "')"
                    )
                );
                // Unsupported actions skip the goto checks, so each bad action yields exactly one
                // issue.
                continue;
            }
            if ("goto".equals(typeStr)) {
                validateGotoTarget(actionMap, stepId, stepIds, path + ".onSuccess[" + j + "]", issues);
            }
        }
    }

    private void validateGotoTarget(
        Map<?, ?> actionMap,
        Object stepId,
        Set<String> stepIds,
        String path,
        List<ValidationIssue> issues
    ) {
        // For a goto, stepId names the target step, not the step that owns the action.
        final Object gotoStepId = actionMap.get("stepId");
        if (gotoStepId == null || String.valueOf(gotoStepId).isBlank()) {
            issues.add(new ValidationIssue(path, "goto action requires stepId"));
            return;
        }
        // The target's existence is checked before the self-jump test, so an unknown target gives
        // only the first message.
        if (!stepIds.contains(String.valueOf(gotoStepId))) {
            issues.add(new ValidationIssue(path, "goto target '" + gotoStepId + "' does not match any stepId"));
            return;
        }
        // A self-jump is reported here and also forms a one-node cycle in validateNoCycles, so
        // such a step gets two issues.
        if (stepId != null && String.valueOf(stepId).equals(String.valueOf(gotoStepId))) {
            issues.add(new ValidationIssue(path, "goto cannot target its own step"));
        }
    }

    private void validateFailureActions(
        Map<?, ?> step,
        Set<String> stepIds,
        String path,
        List<ValidationIssue> issues
    ) {
        final Object onFailure = step.get("onFailure");
        // As with onSuccess, a non-list value is treated as absent rather than reported.
        if (!(onFailure instanceof List<?> failureActions)) {
            return; // Absent onFailure is fine
        }
        for (int j = 0; j < failureActions.size(); j++) {
            final Object actionObj = failureActions.get(j);
            if (!(actionObj instanceof Map<?, ?> actionMap)) {
                issues.add(new ValidationIssue(path + ".onFailure[" + j + "]", "Failure action must be a mapping"));
                continue;
            }
            final String typeStr = actionTypeOf(actionMap);
            // Both the end and retry types are accepted here; only retry has extra fields to
            // check.
            if (!"end".equals(typeStr) && !"retry".equals(typeStr)) {
                issues.add(
                    new ValidationIssue(
                        path + ".onFailure[" + j + "]",
                        "onFailure only supports 'end' and 'retry' in linear workflows (remove '" + typeStr + "')"
                    )
                );
                continue;
            }
            if ("retry".equals(typeStr)) {
                validateRetryAction(actionMap, stepIds, path + ".onFailure[" + j + "]", issues);
            }
        }
    }

    private void validateRetryAction(
        Map<?, ?> actionMap,
        Set<String> stepIds,
        String path,
        List<ValidationIssue> issues
    ) {
        // An absent retryAfter yields no issue; for example retryAfter 3601 yields "must not
        // exceed 3600", and "30" as a quoted string yields "must be a number".
        numericIssue(actionMap.get("retryAfter"), 0, MAX_RETRY_AFTER_SECONDS, path + ".retryAfter", "retryAfter")
            .ifPresent(issues::add);

        // Bounds are inclusive: retryLimit 0 is too low, 1 through 10 pass, and 11 is too high.
        numericIssue(actionMap.get("retryLimit"), 1, MAX_RETRY_LIMIT, path + ".retryLimit", "retryLimit")
            .ifPresent(issues::add);

        // If stepId is specified for retry, validate it
        final Object recoveryStepId = actionMap.get("stepId");
        // A retry without stepId retries the same step and adds no graph edge; with one, the
        // target must match an existing stepId.
        if (recoveryStepId != null && !String.valueOf(recoveryStepId).isBlank()) {
            if (!stepIds.contains(String.valueOf(recoveryStepId))) {
                issues.add(
                    new ValidationIssue(
                        path,
                        "retry recovery stepId '" + recoveryStepId + "' does not match any stepId"
                    )
                );
            }
        }
    }

    /** Outcome of checking a numeric draft field against a bounded range. */
    enum NumberComp {
        /**
         * OK is listed last, but callers switch on the value, so the order of the constants is not
         * relied on.
         */
        TOO_LOW, TOO_HIGH, NOT_A_NUMBER, OK
    }

    /**
     * Compares {@code val} against an inclusive range using {@link Number#doubleValue()}; anything that is not a
     * {@link Number} (including {@code null}) or is NaN yields {@link NumberComp#NOT_A_NUMBER}.
     */
    static <T extends Number> NumberComp numberInRange(Object val, T low, T high) {
        // Any Number subtype is accepted, so fractions pass when in range: 2.5 is OK for the range
        // 1 to 10.
        if (val instanceof Number n && !Double.isNaN(n.doubleValue())) {
            // Comparing as doubles lets Integer, Long and Double values be checked against the
            // same bounds.
            if (n.doubleValue() < low.doubleValue()) {
                return NumberComp.TOO_LOW;
            }
            if (n.doubleValue() > high.doubleValue()) {
                return NumberComp.TOO_HIGH;
            }
            return NumberComp.OK;
        }
        return NumberComp.NOT_A_NUMBER;
    }

    private static Optional<ValidationIssue> numericIssue(
        Object val,
        int low,
        int max,
        String path,
        String field
    ) {
        // The int bounds are boxed to Integer to satisfy the generic bound of numberInRange.
        return switch (numberInRange(val, low, max)) {
            case TOO_LOW -> Optional.of(new ValidationIssue(path, field + " must be at least " + low));
            case TOO_HIGH -> Optional.of(new ValidationIssue(path, field + " must not exceed " + max));
            // null also maps to NOT_A_NUMBER, so it is singled out here to keep absent fields
            // optional, while present non-numbers are reported.
            case NOT_A_NUMBER -> val == null
                ? Optional.empty()
                : Optional.of(new ValidationIssue(path, field + " must be a number"));
            case OK -> Optional.empty();
        };
    }

    private void validateDependsOn(
        Map<?, ?> step,
        Set<String> stepIds,
        String path,
        List<ValidationIssue> issues
    ) {
        final Object dependsOn = step.get("dependsOn");
        // A non-list dependsOn is ignored, the same way non-list action fields are.
        if (!(dependsOn instanceof List<?> deps)) {
            return;
        }
        for (int j = 0; j < deps.size(); j++) {
            final Object depId = deps.get(j);
            // null and blank entries are reported, while other scalars such as numbers are
            // stringified and looked up like ids.
            if (depId == null || String.valueOf(depId).isBlank()) {
                issues.add(new ValidationIssue(path + ".dependsOn[" + j + "]", "dependsOn entry must be a stepId"));
                continue;
            }
            // A step may list itself here; that is not flagged by this check, but it creates a
            // self-edge that the cycle check reports.
            if (!stepIds.contains(String.valueOf(depId))) {
                issues.add(
                    new ValidationIssue(
                        path + ".dependsOn[" + j + "]",
                        "dependsOn target '" + depId + "' does not match any stepId"
                    )
                );
            }
        }
    }

    /**
     * Reads the {@code type} of a success/failure action map, or {@code ""} when absent or null, so the caller
     * reports it as an unsupported action instead of failing.
     */
    private static String actionTypeOf(Map<?, ?> actionMap) {
        // An explicit type: null also becomes an empty string, the same as a missing key.
        final Object actionType = actionMap.get("type");
        return actionType != null ? String.valueOf(actionType) : "";
    }

    /**
     * Validates the step control-flow graph has no cycles using DFS.
     */
    private void validateNoCycles(List<?> steps, String path, List<ValidationIssue> issues) {
        // Build adjacency map: stepId → list of stepIds reachable via goto/retry/dependsOn
        final Map<String, List<String>> adjacency = new HashMap<>();
        // Edges run from a step to each goto target and retry recovery step, and from each
        // dependency to the step. Targets that match no step are kept here and skipped during the search.
        final List<String> stepOrder = new ArrayList<>();
        // The graph is built from the raw step list independently of the per-step checks, so it
        // also covers steps whose actions are reported as invalid elsewhere.
        for (Object stepObj : steps) {
            if (!(stepObj instanceof Map<?, ?> step)) continue;
            final Object stepId = step.get("stepId");
            // Steps without a usable id get no graph node, so their outgoing actions are not part
            // of the cycle search.
            if (stepId == null || String.valueOf(stepId).isBlank()) continue;

            final String from = String.valueOf(stepId);
            // stepOrder fixes the search order; a duplicate stepId appears twice here but shares
            // one adjacency entry.
            stepOrder.add(from);
            // An empty edge list is created first so the goto and retry additions below can call
            // get without a null check.
            adjacency.computeIfAbsent(from, k -> new ArrayList<>());

            // onSuccess goto targets
            final Object onSuccess = step.get("onSuccess");
            if (onSuccess instanceof List<?> successActions) {
                for (Object actionObj : successActions) {
                    if (actionObj instanceof Map<?, ?> actionMap) {
                        // Only goto actions add success edges; end actions and unsupported types
                        // add none.
                        if ("goto".equals(String.valueOf(actionMap.get("type")))) {
                            final Object target = actionMap.get("stepId");
                            if (target != null && !String.valueOf(target).isBlank()) {
                                // Targets are added without checking that they exist; hasCycle
                                // skips any target that has no color.
                                adjacency.get(from).add(String.valueOf(target));
                            }
                        }
                    }
                }
            }

            // onFailure retry targets
            final Object onFailure = step.get("onFailure");
            if (onFailure instanceof List<?> failureActions) {
                for (Object actionObj : failureActions) {
                    if (actionObj instanceof Map<?, ?> actionMap) {
                        // Retry edges count as control flow, so a retry that points back at an
                        // earlier step closes a loop just like a goto does.
                        if ("retry".equals(String.valueOf(actionMap.get("type")))) {
                            final Object target = actionMap.get("stepId");
                            if (target != null && !String.valueOf(target).isBlank()) {
                                adjacency.get(from).add(String.valueOf(target));
                            }
                        }
                    }
                }
            }

            // dependsOn
            final Object dependsOn = step.get("dependsOn");
            if (dependsOn instanceof List<?> deps) {
                for (Object depId : deps) {
                    if (depId != null && !String.valueOf(depId).isBlank()) {
                        // dependsOn edges run from the dependency to the dependent step, the same
                        // direction as a goto to a later step. For example, if B dependsOn A and B
                        // also has goto A, the graph holds A to B and B to A, which forms a cycle.
                        adjacency.computeIfAbsent(String.valueOf(depId), k -> new ArrayList<>()).add(from);
                    }
                }
            }
        }

        // DFS cycle detection (WHITE=0, GRAY=1, BLACK=2)
        final int WHITE = 0, GRAY = 1, BLACK = 2;
        // Only real step ids get a color, which is how hasCycle tells known nodes from dangling
        // targets.
        final Map<String, Integer> color = new HashMap<>();
        for (String id : stepOrder) {
            color.put(id, WHITE);
        }

        // Every still-white node starts a new search, so cycles in parts of the graph unreachable
        // from the first step are also found.
        for (String id : stepOrder) {
            if (color.get(id) == WHITE && hasCycle(id, adjacency, color)) {
                issues.add(
                    new ValidationIssue(
                        path + ".steps",
                        "Workflow contains a control-flow cycle (goto/retry/dependsOn); loops must be bounded"
                    )
                );
                // Searching stops at the first cycle, so a workflow gets at most one cycle issue
                // no matter how many loops it has.
                return;
            }
        }
    }

    private boolean hasCycle(
        String node,
        Map<String, List<String>> adjacency,
        Map<String, Integer> color
    ) {
        // The literals 0, 1 and 2 must match WHITE, GRAY and BLACK in validateNoCycles, because
        // those constants are local there.
        color.put(node, 1); // GRAY
        for (String next : adjacency.getOrDefault(node, List.of())) {
            // Dangling targets are ignored here because the goto, retry and dependsOn checks
            // already report them.
            if (!color.containsKey(next)) continue; // unknown target, already flagged
            final int c = color.get(next);
            // Reaching a gray node means it is still on the current search path. For A goto B and
            // B goto A, starting at A marks A gray, recurses into B, then finds A gray and returns
            // true.
            if (c == 1) return true; // back edge (cycle)
            // The search is recursive, so stack depth can grow to the number of distinct step ids
            // on one path.
            if (c == 0 && hasCycle(next, adjacency, color)) return true;
        }
        // A node is only marked black after all its successors are finished, so later searches
        // that reach it skip it instead of re-walking it.
        color.put(node, 2); // BLACK
        return false;
    }
}
