/*
 * Carries an optional list of response templates and converts it to core templates.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record UpdateDeployableResponseTemplatesRequest(@Nullable List<ResponseTemplate> templates) {

    public @Nullable List<DeployableResponseTemplate> toDeployableResponseTemplates() {
        // A null list stays null, which keeps it distinct from an empty list.
        if (templates == null) {
            return null;
        }
        // Null entries map to null, which Stream.toList permits.
        return templates.stream()
                .map(template -> template == null ? null : template.toDeployableResponseTemplate())
                .toList();
    }
}
