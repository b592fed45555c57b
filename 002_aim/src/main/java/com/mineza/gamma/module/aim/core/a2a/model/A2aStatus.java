/*
 * Run state of an A2A proxy; A2aProxyListCriteria can filter by it.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

public enum A2aStatus {
    RUNNING,
    STOPPED
}
