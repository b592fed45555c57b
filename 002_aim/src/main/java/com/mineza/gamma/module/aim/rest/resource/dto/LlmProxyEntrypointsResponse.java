package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Gateway entrypoints of the LLM-proxy API: the configured paths, each with
 * its bound virtual host, plus the URLs the API is exposed on.
 */
public record LlmProxyEntrypointsResponse(
        List<PathRow> paths,
        boolean virtualHostMode,
        boolean enforceUsage,
        boolean injectTokenHeaders,
        @Nullable Map<String, Object> options,
        List<String> exposedUrls,
        boolean degraded
) {

    public record PathRow(String path, String host, boolean overrideAccess) {}

    /**
     * enforceUsage is filled from the config's trackTokensInStream flag and injectTokenHeaders
     * from injectTokenUsageHeaders. Each configured path becomes one PathRow, in the same order,
     * and options pass through unchanged and may be null.
     */
    public static LlmProxyEntrypointsResponse from(LlmEntrypointConfig config, List<String> exposedUrls, boolean degraded) {
        return new LlmProxyEntrypointsResponse(
                config.paths().stream().map(p -> new PathRow(p.path(), p.host(), p.overrideAccess())).toList(),
                config.virtualHostMode(),
                config.trackTokensInStream(),
                config.injectTokenUsageHeaders(),
                config.options(),
                exposedUrls,
                degraded);
    }
}
