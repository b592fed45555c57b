/*
 * A named, typed resource with an optional configuration and an enabled flag.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record DeployableResource(String name, String type, @Nullable String configuration, boolean enabled) {}
