package com.mineza.gamma.module.aim.core.llm.port.repository;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Filter for listing the environment's LLM proxies.
 *
 * <p>When {@code ids} is non-null the result is restricted to those APIs;
 * {@code null} means no restriction.
 */
public record LlmProxyCriteria(String environmentId, @Nullable Set<String> ids) {}
