/*
 * The two recovery settings a plan can carry.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public enum PlanRecovery {
    REQUIRED,
    IGNORED,
}
