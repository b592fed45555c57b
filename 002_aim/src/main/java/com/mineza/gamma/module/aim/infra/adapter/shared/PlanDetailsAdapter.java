package com.mineza.gamma.module.aim.infra.adapter.shared;

import com.mineza.gamma.module.aim.core.deployable.model.PlanDetails;
import com.mineza.gamma.module.aim.core.deployable.model.PlanDetailsCommand;

import io.gravitee.apim.core.plan.model.Plan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Translates between APIM's {@link Plan} document and AIM's {@link PlanDetails} carrier: comment
 * message, general conditions, exclusion groups, tags, selection rule and order.
 */
public final class PlanDetailsAdapter {

  private PlanDetailsAdapter() {}

  public static PlanDetails toCore(final Plan plan) {
    // Tags are sorted so the list is stable whatever the set's iteration order. For example, {b,
    // a} becomes [a, b].
    final Set<String> tags = plan.getPlanTags();
    // Null groups and tags become empty lists. A blank selection rule reads as null, so core sees
    // blank and absent alike.
    return new PlanDetails(
      plan.getCommentMessage(),
      plan.getGeneralConditions(),
      plan.getExcludedGroups() == null ? List.of() : plan.getExcludedGroups(),
      tags == null ? List.of() : tags.stream().sorted().toList(),
      blankToNull(plan.getSelectionRule()),
      plan.getOrder()
    );
  }

  /**
   * Apply the {@code command} to a mutable plan document. Only fields explicitly set on the command
   * are overwritten — fields the command leaves null preserve the existing value; blank strings
   * clear it.
   */
  public static Plan applyRequested(final Plan plan, final PlanDetailsCommand command) {
    if (command.commentMessage() != null) {
      plan.setCommentMessage(blankToNull(command.commentMessage()));
    }
    if (command.excludedGroups() != null) {
      plan.setExcludedGroups(new ArrayList<>(command.excludedGroups()));
    }
    if (command.tags() != null) {
      // LinkedHashSet keeps the command's order and drops duplicates. For example, [b, a, b]
      // becomes {b, a}.
      plan.setPlanTags(new LinkedHashSet<>(command.tags()));
    }
    if (command.selectionRule() != null) {
      plan.getPlanDefinitionHttpV4().setSelectionRule(blankToNull(command.selectionRule()));
    }
    return plan;
  }

  private static @Nullable String blankToNull(final @Nullable String value) {
    // Whitespace-only strings count as blank. For example, "  " becomes null.
    return value == null || value.isBlank() ? null : value;
  }
}
