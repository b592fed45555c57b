/*
 * Owner reference with a required id and optional name and type.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import org.jspecify.annotations.Nullable;

public record OwnerDto(String id, @Nullable String displayName, @Nullable String type) {}
