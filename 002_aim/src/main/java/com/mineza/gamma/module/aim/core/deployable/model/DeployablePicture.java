/*
 * Raw image bytes of a deployable with an optional media type.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record DeployablePicture(byte[] content, @Nullable String type) {}
