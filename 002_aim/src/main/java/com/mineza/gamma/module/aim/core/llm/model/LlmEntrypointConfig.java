/*
 * Entrypoint settings of an LLM proxy: one or more context paths, token-tracking flags and
 * optional extra options. The canonical constructor takes unmodifiable copies, and every
 * convenience constructor funnels into it, the string ones wrapping a single path. Accessors
 * derive the primary path, all paths and whether virtual hosts are used from that path list.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public record LlmEntrypointConfig(
        @NotEmpty List<@Valid LlmEntrypointPath> paths,
        boolean trackTokensInStream,
        boolean injectTokenUsageHeaders,
        @Nullable Map<String, Object> options) {
    public LlmEntrypointConfig {
        // A null list becomes empty instead of failing here, leaving it to @NotEmpty validation to
        // reject; copying into an ArrayList tolerates the null element that the string constructor
        // can produce.
        paths = paths == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(paths));
        // Null options stay null, so absent options remain distinct from an empty map.
        options = options == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(options));
    }

    public LlmEntrypointConfig(List<LlmEntrypointPath> paths, boolean trackTokensInStream, boolean injectTokenUsageHeaders) {
        this(paths, trackTokensInStream, injectTokenUsageHeaders, null);
    }

    public LlmEntrypointConfig(String contextPath, boolean trackTokensInStream, boolean injectTokenUsageHeaders) {
        this(contextPath, trackTokensInStream, injectTokenUsageHeaders, null);
    }

    public LlmEntrypointConfig(
            String contextPath,
            boolean trackTokensInStream,
            boolean injectTokenUsageHeaders,
            @Nullable Map<String, Object> options) {
        this(
                Collections.singletonList(contextPath == null ? null : LlmEntrypointPath.of(contextPath)),
                trackTokensInStream,
                injectTokenUsageHeaders,
                options);
    }

    /**
     * @return the primary (first) context path.
     */
    public String contextPath() {
        // Throws on an empty list, and also on a null first element.
        return paths.getFirst().path();
    }

    /** @return every configured context path. */
    public List<String> contextPaths() {
        return paths.stream().map(LlmEntrypointPath::path).toList();
    }

    /**
     * @return {@code true} when at least one declared path carries a host.
     */
    public boolean virtualHostMode() {
        return paths.stream().anyMatch(LlmEntrypointPath::hasHost);
    }

    public @NotEmpty List<@Valid LlmEntrypointPath> paths() {
        return paths;
    }
}
