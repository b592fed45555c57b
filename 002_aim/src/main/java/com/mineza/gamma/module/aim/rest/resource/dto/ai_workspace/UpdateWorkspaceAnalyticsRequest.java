package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import io.gravitee.definition.model.v4.analytics.Analytics;

import jakarta.validation.constraints.NotNull;

/**
 * Request to override the workspace analytics configuration.
 */
public record UpdateWorkspaceAnalyticsRequest(@NotNull Analytics analytics) {}
