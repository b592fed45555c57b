/*
 * Paged metadata listing with an optional source filter and an optional sort field.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record DeployableMetadataQuery(int page, int perPage, @Nullable DeployableMetadataSource source, @Nullable DeployableMetadataSort sort) {}
