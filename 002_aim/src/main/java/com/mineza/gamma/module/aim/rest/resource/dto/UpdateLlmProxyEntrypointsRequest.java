package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointPath;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/** Body of an LLM-proxy entrypoints update. */
public record UpdateLlmProxyEntrypointsRequest(
        @NotEmpty List<@Valid PathRow> paths,
        boolean enforceUsage,
        boolean injectTokenHeaders,
        @Nullable Map<String, Object> options
) {

    /**
     * {@code host} selects the gateway virtual host binding; {@code null} or
     * blank keeps the entry host-agnostic. Two rows may share a
     * {@link #path} only when their hosts differ.
     */
    public record PathRow(
            @NotBlank
            @Pattern(regexp = "^/[a-zA-Z0-9._~-]+(/[a-zA-Z0-9._~-]+)*$")
            String path,

            @Nullable String host,

            boolean overrideAccess
    ) {}

    /**
     * Rows must either all be bound to a virtual host or none of them, and
     * each (host, path) pair must be unique.
     */
    @AssertTrue(message = "paths must be unique and either all bound to a virtual host or none of them")
    public boolean isPathsConsistent() {
        // A null or empty list passes this check because @NotEmpty already reports it.
        if (paths == null || paths.isEmpty()) {
            return true;
        }
        long withHost = paths.stream().filter(r -> r.host() != null && !r.host().isBlank()).count();
        // For example, three rows with two hosts is rejected, while zero or three hosts pass.
        if (withHost != 0L && withHost != paths.size()) {
            return false;
        }
        // The key is the trimmed host, or "" if null, then "|", then the trimmed path. A null host
        // and a blank host therefore both give "|/v1" for /v1, and they collide.
        Set<String> keys = paths.stream()
                .map(r -> (r.host() == null ? "" : r.host().trim()) + "|" + (r.path() == null ? "" : r.path().trim()))
                .collect(Collectors.toSet());
        // Any duplicate key shrinks the set below the row count.
        return keys.size() == paths.size();
    }

    public LlmEntrypointConfig toCore() {
        // The rows keep their order, and the host is passed untrimmed.
        return new LlmEntrypointConfig(
                paths.stream().map(p -> new LlmEntrypointPath(p.path(), p.host(), p.overrideAccess())).toList(),
                enforceUsage,
                injectTokenHeaders,
                options);
    }
}
