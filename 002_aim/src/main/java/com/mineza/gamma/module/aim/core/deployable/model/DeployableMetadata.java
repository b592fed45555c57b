/*
 * A metadata entry whose value and default value are both optional text.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record DeployableMetadata(String key, String name, DeployableMetadataFormat format, @Nullable String value, @Nullable String defaultValue) {}
