package com.mineza.gamma.module.aim.core.llm.model;

import org.jspecify.annotations.Nullable;

/**
 * An existing proxy with what is needed to adopt it; the entrypoint config may be absent.
 */
public record AdoptableLlmProxy(LlmProxyDetail detail, @Nullable LlmEntrypointConfig entrypointConfig) {}
