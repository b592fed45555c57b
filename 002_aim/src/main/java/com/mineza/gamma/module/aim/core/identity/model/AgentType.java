/*
 * The three ways an agent acts. parse reads free text into one of them.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import org.jspecify.annotations.Nullable;

/** How an agent acts: for a user inside an app, on its own, or hosted on a user's behalf. */
public enum AgentType {
    USER_EMBEDDED,
    AUTONOMOUS,
    HOSTED_DELEGATED;

    /** Null for a missing or unknown value. */
    public static @Nullable AgentType parse(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // The input is trimmed and compared without regard to case. So " autonomous " gives
        // AUTONOMOUS, while "hosted-delegated" gives null because a hyphen never matches an
        // underscore.
        for (AgentType type : values()) {
            if (type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }
}
