package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Creates an {@link LlmProxy} from an imported definition.
 */
public record ImportLlmProxyCommand(
        @NotBlank String name,
        @NotBlank String version,
        @Nullable String description,
        @NotNull LlmType type,
        @NotEmpty List<@Valid LlmProvider> providers,
        @NotNull LlmEntrypointConfig entrypointConfig,
        @NotEmpty List<ImportLlmProxyCommand.@Valid PlanCommand> plans,
        List<String> tags)
    implements CreateLlmProxyCommand {
    /**
     * Only tags is normalised here. Providers and plans are kept as given and checked by Bean
     * Validation.
     */
    public ImportLlmProxyCommand {
        // A null tags list becomes empty. List.copyOf gives an immutable copy and throws on a null
        // element.
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    @Override
    public boolean deploy() {
        // An imported proxy is never deployed at creation.
        return false;
    }

    /**
     * A plan of an imported definition; description and characteristics keep their defaults.
     */
    public record PlanCommand(
            @NotBlank String name,
            @NotNull PlanValidation validation,
            boolean commentRequired,
            @NotNull @Valid LlmProxyPlanSecurity security)
        implements CreateLlmProxyPlanCommand {}
}
