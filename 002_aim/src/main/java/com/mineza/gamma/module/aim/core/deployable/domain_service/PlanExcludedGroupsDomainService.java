/*
 * Checks excluded-group ids against the groups the port lists for the execution context, and
 * throws ValidationDomainException naming the ids it does not know. The edit path checks only ids
 * absent from the stored list.
 */
package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.GroupOption;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Excluded-groups validation shared by plan create and update: every supplied excluded-group id must exist.
 */
@DomainService
@AllArgsConstructor
public class PlanExcludedGroupsDomainService {

    /**
     * Listed once per ensureExist call; ids are compared as exact strings.
     */
    private final ApimDeployableGroupsPort groupsPort;

    /** For an edit: only ADDED groups need to exist — preserves a stored group even after it is deleted. */
    public void ensureAddedExist(ExecutionContext executionContext, @Nullable List<String> requested, List<String> stored) {
        // A null request leaves the stored groups untouched, so nothing is checked.
        if (requested == null) return;
        // Example: stored [a,b] and requested [b,c] checks only c, so a stored group deleted since
        // still passes.
        ensureExist(executionContext, requested.stream().filter(id -> !stored.contains(id)).toList());
    }

    public void ensureExist(ExecutionContext executionContext, @Nullable List<String> excludedGroups) {
        // Skips the port call entirely when there is nothing to check.
        if (excludedGroups == null || excludedGroups.isEmpty()) return;
        Set<String> known = groupsPort.listGroups(executionContext).stream().map(GroupOption::id).collect(Collectors.toSet());
        // distinct keeps the first-seen order, so unknown ids [x,y,x] are reported as "x, y".
        List<String> unknown = excludedGroups.stream().filter(id -> !known.contains(id)).distinct().toList();
        if (!unknown.isEmpty()) {
            throw new ValidationDomainException("Unknown excluded group(s): " + String.join(", ", unknown));
        }
    }
}
