package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A single entrypoint path.
 * @param path the context path (mandatory, matching {@link #PATH_PATTERN})
 * @param host optional virtual host
 * @param overrideAccess override access flag of the virtual host
 */
public record LlmEntrypointPath(
        @NotBlank @Pattern(regexp = PATH_PATTERN) String path,
        @Nullable String host,
        boolean overrideAccess) {

    /**
     * The path must start with '/' and has no trailing slash or empty segment. "/llm/v1" matches,
     * while "/", "/llm/" and "//x" do not.
     */
    public static final String PATH_PATTERN = "^/[a-zA-Z0-9._~-]+(/[a-zA-Z0-9._~-]+)*$";

    public static LlmEntrypointPath of(String path) {
        return new LlmEntrypointPath(path, null, false);
    }

    public boolean hasHost() {
        return host != null && !host.isBlank();
    }
}
