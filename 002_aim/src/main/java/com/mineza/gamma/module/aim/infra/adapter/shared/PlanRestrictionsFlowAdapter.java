/*
 * Turns plan restrictions into at most one enabled flow named Restrictions. Its request phase
 * holds a rate-limit step, a quota step, or both in that order. created collects the steps, builds
 * each policy configuration as a Jackson ObjectNode stored as a JSON string, and picks a catch-all
 * selector from the API type. Missing restrictions produce an empty list rather than an empty
 * flow.
 */
package com.mineza.gamma.module.aim.infra.adapter.shared;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRestrictions;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.selector.HttpSelector;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;
import io.gravitee.definition.model.v4.flow.step.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Translates a {@link PlanRestrictions} core input into a {@link Flow} carrying APIM's
 * {@code rate-limit} / {@code quota} policy steps on the request phase.
 */
public final class PlanRestrictionsFlowAdapter {

  /**
   * Policy identifiers written into each step; the three names below are the flow and step labels.
   */
  private static final String RATE_LIMIT_POLICY = "rate-limit";
  private static final String QUOTA_POLICY = "quota";
  private static final String RESTRICTIONS_FLOW_NAME = "Restrictions";
  private static final String RATE_LIMIT_STEP_NAME = "Rate Limiting";
  private static final String QUOTA_STEP_NAME = "Quota";

  private PlanRestrictionsFlowAdapter() {}

  /**
   * Build the {@code Restrictions} flow for a plan. Returns an empty list when {@code restrictions}
   * is null or holds neither a rate limit nor a quota.
   */
  public static List<Flow> created(final @Nullable PlanRestrictions restrictions, final ApiType apiType, final ObjectMapper objectMapper) {
    if (restrictions == null) {
      return List.of();
    }

    final ArrayList<Step> steps = new ArrayList<>();
    // The rate limit is added first, so when both are set the request phase runs rate limiting
    // before the quota.
    if (restrictions.rateLimit() != null) {
      steps.add(newStep(RATE_LIMIT_POLICY, RATE_LIMIT_STEP_NAME, rateLimitConfiguration(restrictions.rateLimit(), objectMapper)));
    }
    if (restrictions.quota() != null) {
      steps.add(newStep(QUOTA_POLICY, QUOTA_STEP_NAME, quotaConfiguration(restrictions.quota(), objectMapper)));
    }
    if (steps.isEmpty()) {
      return List.of();
    }

    final var flow = new Flow();
    flow.setName(RESTRICTIONS_FLOW_NAME);
    flow.setEnabled(true);
    flow.setSelectors(defaultSelectors(apiType));
    // Steps go on the request phase only; the response phase is not set here.
    flow.setRequest(steps);
    return List.of(flow);
  }

  /**
   * Catch-all selector: an MCP selector with no methods for MCP proxy APIs, a default
   * {@code HttpSelector} otherwise.
   */
  private static List<Selector> defaultSelectors(final ApiType apiType) {
    if (apiType == ApiType.MCP_PROXY) {
      final var selector = new McpSelector();
      selector.setMethods(Set.of());
      return List.of(selector);
    }
    return List.of(new HttpSelector());
  }

  /**
   * The configuration is stored on the step as JSON text via toString, for example a rate-limit
   * step carries an object with errorStrategy, async, addHeaders and a nested rate object.
   */
  private static Step newStep(final String policy, final String name, final ObjectNode configuration) {
    return Step
      .builder()
      .name(name)
      .policy(policy)
      .configuration(configuration.toString())
      .enabled(true)
      .build();
  }

  /**
   * Builds top-level error strategy, async and header flags, then a nested rate object with key,
   * limit and period settings. Enums are written with name(), so a unit constant named MINUTES is
   * stored as the string "MINUTES", next to a numeric limit such as 100 and periodTime such as 1.
   */
  private static ObjectNode rateLimitConfiguration(final PlanRestrictions.RateLimit rateLimit, final ObjectMapper objectMapper) {
    final ObjectNode configuration = objectMapper.createObjectNode();
    configuration.put("errorStrategy", rateLimit.errorStrategy().name());
    configuration.put("async", rateLimit.async());
    configuration.put("addHeaders", rateLimit.addHeaders());

    final ObjectNode rate = configuration.putObject("rate");
    // Optional string fields are left out when null instead of being written as JSON null.
    putIfPresent(rate, "key", rateLimit.key());
    rate.put("useKeyOnly", rateLimit.useKeyOnly());
    rate.put("limit", rateLimit.limit());
    putIfPresent(rate, "dynamicLimit", rateLimit.dynamicLimit());
    rate.put("periodTime", rateLimit.periodTime());
    rate.put("periodTimeUnit", rateLimit.periodTimeUnit().name());
    putIfPresent(rate, "dynamicPeriodTime", rateLimit.dynamicPeriodTime());
    return configuration;
  }

  /**
   * Same shape as the rate-limit configuration, except the nested object is named quota instead of
   * rate.
   */
  private static ObjectNode quotaConfiguration(final PlanRestrictions.Quota quota, final ObjectMapper objectMapper) {
    final ObjectNode configuration = objectMapper.createObjectNode();
    configuration.put("errorStrategy", quota.errorStrategy().name());
    configuration.put("async", quota.async());
    configuration.put("addHeaders", quota.addHeaders());

    final ObjectNode quotaNode = configuration.putObject("quota");
    putIfPresent(quotaNode, "key", quota.key());
    quotaNode.put("useKeyOnly", quota.useKeyOnly());
    quotaNode.put("limit", quota.limit());
    putIfPresent(quotaNode, "dynamicLimit", quota.dynamicLimit());
    quotaNode.put("periodTime", quota.periodTime());
    quotaNode.put("periodTimeUnit", quota.periodTimeUnit().name());
    putIfPresent(quotaNode, "dynamicPeriodTime", quota.dynamicPeriodTime());
    return configuration;
  }

  /**
   * Only the string fields are optional; the numeric and boolean fields above are always written.
   */
  private static void putIfPresent(final ObjectNode target, final String field, final @Nullable String value) {
    if (value != null) {
      target.put(field, value);
    }
  }
}
