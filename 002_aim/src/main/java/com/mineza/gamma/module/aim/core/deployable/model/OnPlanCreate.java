package com.mineza.gamma.module.aim.core.deployable.model;

/** Bean Validation group of the constraints checked only when a plan is created. */
public interface OnPlanCreate {}
