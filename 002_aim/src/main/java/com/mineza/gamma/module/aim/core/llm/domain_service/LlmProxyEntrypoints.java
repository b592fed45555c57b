package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;

import io.gravitee.gamma.definition.entityid.EntitySlug;

import lombok.experimental.UtilityClass;

/** The entrypoints a proxy serves. */
@UtilityClass
public class LlmProxyEntrypoints {

    /** The entrypoint of a proxy derived from its name alone: served on {@code /<slug of the name>}. */
    public LlmEntrypointConfig forProxyName(String proxyName) {
        // The path is a slash followed by the slug of the name. Both flags are always true for a
        // name-derived entrypoint.
        return new LlmEntrypointConfig("/" + EntitySlug.toSlug(proxyName), true, true);
    }
}
