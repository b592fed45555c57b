package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Creates an {@link LlmProxy} along with its providers and plans.
 */
public interface CreateLlmProxyCommand {
    @NotBlank
    String name();

    @NotBlank
    String version();

    @Nullable String description();

    @NotNull
    LlmType type();

    /**
     * At least one provider is required, and each one is validated.
     */
    @NotEmpty List<? extends @Valid LlmProvider> providers();

    @NotNull @Valid LlmEntrypointConfig entrypointConfig();

    List<? extends @Valid CreateLlmProxyPlanCommand> plans();

    /**
     * Readable identifier of the LLM proxy, derived from {@link #name()}.
     */
    default String entityId() {
        // The id is derived from name() each time, so a different name yields a different entity
        // id.
        return ProxyEntityId.LLM.fromName(name());
    }

    /**
     * When true, the LLM proxy is deployed at creation.
     */
    boolean deploy();

    /**
     * Tag ids to attach to the LLM proxy.
     */
    default List<String> tags() {
        // The default is an empty immutable list, never null.
        return List.of();
    }
}
