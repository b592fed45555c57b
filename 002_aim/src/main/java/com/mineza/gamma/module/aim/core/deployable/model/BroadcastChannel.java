/*
 * Channels through which a broadcast message can be sent.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public enum BroadcastChannel {
    PORTAL,
    MAIL,
    HTTP,
}
