/*
 * Request to copy a deployable under a new context path, with an optional version and a set of
 * fields to filter out, converted into the core duplicate command.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicateDeployableCommand;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.EnumSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * contextPath must be non-blank and begin with '/': /orders passes, while orders fails with "must
 * start with '/'".
 */
public record DuplicateDeployableRequest(
        @NotBlank @Pattern(regexp = "^/.*", message = "must start with '/'") String contextPath,
        @Nullable String version,
        @Nullable Set<DuplicateDeployableCommand.FilteredField> filteredFields) {

    /**
     * Normalises the optional input: a null or blank version becomes null, and a null
     * filteredFields becomes an empty EnumSet, so the command never receives a null set.
     */
    public DuplicateDeployableCommand toCommand() {
        return new DuplicateDeployableCommand(
                contextPath,
                (version != null && !version.isBlank()) ? version : null,
                filteredFields == null ? EnumSet.noneOf(DuplicateDeployableCommand.FilteredField.class) : filteredFields
        );
    }
}
