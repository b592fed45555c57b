/*
 * Combines a plan edit command with the security change worked out beside it into one value for
 * the plan writer. The detail fields follow PlanDetailsCommand, where null keeps the stored value.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/**
 * An edit of a plan as the plan writer applies it. {@code securityConfiguration} is null when the
 * security did not change; {@code securityKeys} are the configuration keys of the edited security type.
 */
public record PlanEdit(
    String name,
    @Nullable String description,
    @Nullable List<String> characteristics,
    @Nullable PlanValidation validation,
    @Nullable Boolean commentRequired,
    @Nullable String commentMessage,
    @Nullable List<String> excludedGroups,
    @Nullable List<String> tags,
    @Nullable String selectionRule,
    @Nullable String securityConfiguration,
    @Nullable Set<String> securityKeys
) {
    public static PlanEdit of(PlanEditCommand command, @Nullable String securityConfiguration, @Nullable Set<String> securityKeys) {
        // Each command field is passed through as it is, with no checks and no copying of its
        // lists. The security arguments come only from the caller.
        return new PlanEdit(
            command.name(),
            command.description(),
            command.characteristics(),
            command.validation(),
            command.commentRequired(),
            command.commentMessage(),
            command.excludedGroups(),
            command.tags(),
            command.selectionRule(),
            securityConfiguration,
            securityKeys
        );
    }
}
