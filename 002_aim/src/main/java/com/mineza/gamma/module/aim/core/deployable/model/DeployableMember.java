/*
 * A member of a deployable, with optional email and role name, flagged when it is the primary
 * owner.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record DeployableMember(String id, String displayName, @Nullable String email, @Nullable String roleName, boolean primaryOwner) {}
