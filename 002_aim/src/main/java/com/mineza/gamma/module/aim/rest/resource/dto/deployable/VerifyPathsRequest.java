/*
 * Request body that lists the paths to check, with an optional API id; toPathsToVerify maps each
 * entry to a PathToVerify, keeping list order.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.PathToVerify;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record VerifyPathsRequest(@Nullable String apiId, @NotEmpty @Valid List<PathDto> paths) {

    public List<PathToVerify> toPathsToVerify() {
        return paths.stream()
                .map(p -> new PathToVerify(p.path(), p.host(), p.overrideAccess()))
                .toList();
    }

    public record PathDto(@NotBlank String path, @Nullable String host, boolean overrideAccess) {}
}
