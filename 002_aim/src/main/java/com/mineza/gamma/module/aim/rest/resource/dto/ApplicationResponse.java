/*
 * Holds an application's id, name and optional owner name for responses.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import org.jspecify.annotations.Nullable;

public record ApplicationResponse(String id, String name, @Nullable String ownerName) {}
