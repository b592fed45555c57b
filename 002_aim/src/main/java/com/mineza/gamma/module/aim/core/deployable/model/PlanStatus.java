/*
 * The four lifecycle states a plan can be in.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public enum PlanStatus {
    STAGING,
    PUBLISHED,
    DEPRECATED,
    CLOSED,
}
