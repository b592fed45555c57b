/*
 * Adds a name, description, characteristics, validation and a comment-required flag to the detail
 * fields. Of these, only the name is not marked nullable.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

/** The editable fields of a plan, shared by the LLM, MCP and A2A plan updates. */
public interface PlanEditCommand extends PlanDetailsCommand {
    String name();

    @Nullable String description();

    @Nullable List<String> characteristics();

    @Nullable PlanValidation validation();

    @Nullable Boolean commentRequired();
}
