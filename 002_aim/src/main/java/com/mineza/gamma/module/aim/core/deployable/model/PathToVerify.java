package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** A listener path to check for clashes before it is used. */
public record PathToVerify(String path, @Nullable String host, boolean overrideAccess) {}
