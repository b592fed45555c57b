/*
 * Filters and orders the workspace list; either part may be null.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import org.jspecify.annotations.Nullable;

public record AiWorkspaceListCriteria(@Nullable String query, @Nullable AiWorkspaceListSort sort) {}
