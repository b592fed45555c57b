/*
 * Groups three strings: a provider, an entrypoint and a shared configuration.
 */
package com.mineza.gamma.module.aim.core.llm.model;

public record LlmProxyConfigurationSchema(String provider, String entrypoint, String sharedConfiguration) {}
