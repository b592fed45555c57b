/*
 * A group member with a display name and an optional API role name.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record GroupMemberInfo(String id, String displayName, @Nullable String apiRoleName) {}
