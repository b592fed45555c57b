package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** What the promotion rules read about a deployable. */
public record PromotionSubject(
    @Nullable DeployableKind kind,
    DeployableGeneral.LifecycleState lifecycleState,
    boolean kubernetesManaged,
    boolean awaitingReview
) {}
