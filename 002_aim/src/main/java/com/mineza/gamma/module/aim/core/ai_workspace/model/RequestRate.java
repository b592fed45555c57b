package com.mineza.gamma.module.aim.core.ai_workspace.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import java.util.concurrent.TimeUnit;

/** At most {@code limit} requests per {@code periodTime} {@code periodTimeUnit}. */
public record RequestRate(@Positive long limit, @Positive long periodTime, @NotNull TimeUnit periodTimeUnit) {}
