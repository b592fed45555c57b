/*
 * Plan details have three ways in: requested builds them from a create command, withEdit merges an
 * edit command into stored details, and withOrder moves only the position. Every path builds a new
 * record, and any list taken from a command is copied.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

/** Plan details kept beside the proxy-specific plan fields. */
public record PlanDetails(
    @Nullable String commentMessage,
    @Nullable String generalConditions,
    List<String> excludedGroups,
    List<String> tags,
    @Nullable String selectionRule,
    int order
) {
    /** The details a create command asks for; the order is given by the host when the plan is stored. */
    public static PlanDetails requested(PlanDetailsCommand command) {
        return new PlanDetails(
            PlanEdits.text(command.commentMessage(), null),
            null,
            command.excludedGroups() == null ? List.of() : List.copyOf(command.excludedGroups()),
            command.tags() == null ? List.of() : List.copyOf(command.tags()),
            PlanEdits.text(command.selectionRule(), null),
            0
        );
    }

    /** Fields the command leaves null keep their value; a blank text clears it. */
    public PlanDetails withEdit(PlanDetailsCommand command) {
        return new PlanDetails(
            PlanEdits.text(command.commentMessage(), commentMessage),
            generalConditions,
            command.excludedGroups() == null ? excludedGroups : List.copyOf(command.excludedGroups()),
            command.tags() == null ? tags : List.copyOf(command.tags()),
            PlanEdits.text(command.selectionRule(), selectionRule),
            order
        );
    }

    public PlanDetails withOrder(int newOrder) {
        // Only the order changes, and everything else is carried over unchanged.
        return new PlanDetails(commentMessage, generalConditions, excludedGroups, tags, selectionRule, newOrder);
    }
}
