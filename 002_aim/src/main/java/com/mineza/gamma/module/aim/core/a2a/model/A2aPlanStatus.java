/*
 * Four lifecycle states a plan of this kind can hold.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

public enum A2aPlanStatus {

    STAGING,
    PUBLISHED,
    DEPRECATED,
    CLOSED
}
