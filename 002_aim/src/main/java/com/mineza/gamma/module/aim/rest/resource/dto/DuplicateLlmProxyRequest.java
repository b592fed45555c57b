/*
 * Binds the body of a duplicate request and turns it into the core duplicate command, which takes
 * the context path before the version.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;

import jakarta.validation.constraints.NotBlank;

import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public record DuplicateLlmProxyRequest(
                                       @NotBlank String version,
                                       @NotBlank String contextPath,
                                       @Nullable Set<DuplicateDeployableCommand.FilteredField> filteredFields) {

    /**
     * A missing filter set becomes an empty EnumSet, so the command never receives null, while a
     * given set is passed on as is.
     */
    public DuplicateDeployableCommand toCommand() {
        return new DuplicateDeployableCommand(
                contextPath,
                version,
                filteredFields == null ? EnumSet.noneOf(DuplicateDeployableCommand.FilteredField.class) : filteredFields);
    }
}
