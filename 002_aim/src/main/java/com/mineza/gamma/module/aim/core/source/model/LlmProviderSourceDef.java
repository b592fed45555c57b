/*
 * LLM provider source: name, base URL, request format and authentication method.
 */
package com.mineza.gamma.module.aim.core.source.model;

import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;

public record LlmProviderSourceDef(String name, String baseUrl, LlmRequestFormat format, AuthMethod authMethod) implements SourceDefinition {}
