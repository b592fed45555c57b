/*
 * Builds and reads the flow that encodes a budget plan, as JSON step configurations inside host
 * flow definitions. compile produces a managed flow. replacingManaged swaps it into a plan's flow
 * list. reroute and withCounterKey rewrite it in place. budgetOf and routerOf recover a Budget and
 * a RouterDefinition from it. Budget steps are the cost-ratelimit and rate-limit policies. Every
 * other step is treated as router.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterPolicyStep;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import org.jspecify.annotations.Nullable;

/**
 * The managed flow of a budget plan: a cost-ratelimit step (and a rate-limit step for a request
 * rate) keyed on the API product, followed by the router's steps. The managed flow is the plan's
 * one flow holding a cost-ratelimit step.
 */
final class BudgetPolicies {

    static final String COST_POLICY = "cost-ratelimit";
    static final String RATE_POLICY = "rate-limit";
    /**
     * Shared for parsing and building step configurations.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private BudgetPolicies() {}

    /**
     * Request steps run in this order: the cost step, the optional rate step, then the router's
     * request steps. Budget steps found in the router flow are stripped so the result holds only
     * the ones built here.
     */
    static Flow compile(String productId, String name, long costBudget, BudgetPeriod period, @Nullable RequestRate requestRate, @Nullable Flow routerFlow) {
        var request = new ArrayList<Step>();
        // A budget of 500 gives a configuration with key set to the product id, costBudget 500 and
        // the period enum's name.
        ObjectNode cost = JSON.createObjectNode().put("key", productId).put("costBudget", costBudget).put("period", period.name());
        request.add(Step.builder().name("Budget").policy(COST_POLICY).configuration(cost.toString()).enabled(true).build());
        if (requestRate != null) {
            ObjectNode rate = JSON.createObjectNode();
            // The rate settings sit under a nested rate object, unlike the flat cost
            // configuration.
            rate.putObject("rate").put("key", productId).put("limit", requestRate.limit()).put("periodTime", requestRate.periodTime())
                .put("periodTimeUnit", requestRate.periodTimeUnit().name());
            request.add(Step.builder().name("Request rate").policy(RATE_POLICY).configuration(rate.toString()).enabled(true).build());
        }
        request.addAll(routerSteps(routerFlow == null ? List.of() : routerFlow.getRequest()));
        var response = routerSteps(routerFlow == null ? List.of() : routerFlow.getResponse());
        return Flow.builder().name(name).enabled(true).request(request).response(new ArrayList<>(response)).build();
    }

    static @Nullable Flow managedFlow(List<Flow> flows) {
        // Zero or several flows with a cost step both yield null, so an ambiguous plan reads as
        // having no budget.
        var managed = flows.stream().filter(BudgetPolicies::isManaged).toList();
        return managed.size() == 1 ? managed.getFirst() : null;
    }

    /** True when the plan has flows but not exactly one managed flow among them. */
    static boolean managedFlowUnidentified(List<Flow> flows) {
        // A plan with no flows at all is not unidentified.
        return !flows.isEmpty() && managedFlow(flows) == null;
    }

    /**
     * The first managed flow is replaced in place and any further managed flows are dropped. Flows
     * [A, M1, B, M2] become [A, new, B]. With no managed flow, the new one is prepended.
     */
    static List<Flow> replacingManaged(List<Flow> existing, Flow managed) {
        var result = new ArrayList<Flow>();
        var replaced = false;
        for (Flow flow : existing) {
            if (isManaged(flow) && !replaced) {
                result.add(managed);
                replaced = true;
            } else if (!isManaged(flow)) {
                result.add(flow);
            }
        }
        if (!replaced) {
            result.addFirst(managed);
        }
        return result;
    }

    static Flow reroute(@Nullable Flow managed, String name, List<Step> request, List<Step> response) {
        // The existing budget steps are kept, ahead of the new router request steps. The response
        // steps are replaced outright.
        var budgetSteps = managed == null ? List.<Step>of() : managed.getRequest().stream().filter(BudgetPolicies::isBudgetStep).toList();
        var steps = new ArrayList<>(budgetSteps);
        steps.addAll(request);
        // Without a managed flow the result carries no cost step, so managedFlow will not
        // recognise it.
        var base = managed == null ? Flow.builder().enabled(true).build() : managed;
        return base.toBuilder().name(name).request(steps).response(new ArrayList<>(response)).build();
    }

    /** The managed flow with its budget steps keyed on the product, or empty when they already are. */
    static Optional<Flow> withCounterKey(@Nullable Flow managed, String productId) {
        if (managed == null) {
            return Optional.empty();
        }
        var changed = false;
        var steps = new ArrayList<Step>();
        for (Step step : managed.getRequest()) {
            if (isBudgetStep(step)) {
                // The cast fails with a ClassCastException when the configuration is JSON but not
                // an object.
                ObjectNode config = (ObjectNode) read(step.getConfiguration());
                // The cost key is top-level. The rate key is under rate. A missing rate object
                // yields null and is skipped.
                JsonNode node = COST_POLICY.equals(step.getPolicy()) ? config : config.get("rate");
                // Only steps whose key differs are rewritten. An absent key reads as an empty
                // string and therefore differs.
                if (node instanceof ObjectNode keyed && !productId.equals(keyed.path("key").asText())) {
                    keyed.put("key", productId);
                    step = step.toBuilder().configuration(config.toString()).build();
                    changed = true;
                }
            }
            steps.add(step);
        }
        return changed ? Optional.of(managed.toBuilder().request(steps).build()) : Optional.empty();
    }

    /** The budget a plan's flows carry. */
    static Budget budgetOf(String planId, String planName, @Nullable String status, List<Flow> flows) {
        Long costBudget = null;
        BudgetPeriod period = null;
        RequestRate requestRate = null;
        var managed = managedFlow(flows);
        // Without a single managed flow, every limit stays null.
        for (Step step : managed == null ? List.<Step>of() : managed.getRequest()) {
            JsonNode config = read(step.getConfiguration());
            if (COST_POLICY.equals(step.getPolicy())) {
                // A missing costBudget reads as 0. An unknown period name makes valueOf throw.
                costBudget = config.path("costBudget").asLong();
                period = BudgetPeriod.valueOf(config.path("period").asText());
            } else if (RATE_POLICY.equals(step.getPolicy())) {
                JsonNode rate = config.path("rate");
                // Missing rate numbers read as 0. An unknown time unit makes valueOf throw.
                requestRate = new RequestRate(rate.path("limit").asLong(), rate.path("periodTime").asLong(), TimeUnit.valueOf(rate.path("periodTimeUnit").asText()));
            }
        }
        return new Budget(planId, planName, status, costBudget, period, requestRate);
    }

    /** The router steps of a plan's managed flow. */
    static RouterDefinition routerOf(List<Flow> flows) {
        var managed = managedFlow(flows);
        if (managed == null) {
            return RouterDefinition.empty();
        }
        // Budget steps are removed from the request side only. The response steps are taken as
        // they are.
        return new RouterDefinition(toRouterSteps(routerSteps(managed.getRequest())), toRouterSteps(managed.getResponse()));
    }

    private static List<RouterPolicyStep> toRouterSteps(List<Step> steps) {
        return steps.stream().map(s -> new RouterPolicyStep(s.getPolicy(), s.getName(), s.getConfiguration(), s.isEnabled(), s.getCondition())).toList();
    }

    private static List<Step> routerSteps(@Nullable List<Step> steps) {
        return steps == null ? List.of() : steps.stream().filter(step -> !isBudgetStep(step)).toList();
    }

    private static boolean isManaged(Flow flow) {
        // Only a cost step marks a flow as managed. A flow with just a rate-limit step is not.
        return flow.getRequest() != null && flow.getRequest().stream().anyMatch(step -> COST_POLICY.equals(step.getPolicy()));
    }

    private static boolean isBudgetStep(Step step) {
        return COST_POLICY.equals(step.getPolicy()) || RATE_POLICY.equals(step.getPolicy());
    }

    private static JsonNode read(@Nullable String configuration) {
        try {
            // A null configuration reads as an empty object. Unparseable text becomes an
            // IllegalStateException.
            return configuration == null ? JSON.createObjectNode() : JSON.readTree(configuration);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Unreadable budget step configuration", e);
        }
    }
}
