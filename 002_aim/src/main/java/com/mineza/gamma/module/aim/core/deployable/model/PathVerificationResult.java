/*
 * Outcome of a path check, with an optional reason text.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record PathVerificationResult(boolean ok, @Nullable String reason) {}
