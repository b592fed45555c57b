/*
 * Group ids as a required set, so duplicate ids collapse into one.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

public record UpdateDeployableGroupsRequest(@NotNull Set<String> groupIds) {}
