package com.mineza.gamma.module.aim.core.source.model;

/** A source backed by an external MCP registry at {@code registryUrl}. */
public record McpRegistrySourceDef(String name, String registryUrl, String authType) implements SourceDefinition {}
