package com.mineza.gamma.module.aim.core.source.model;

/** A source backed by an MCP gateway. */
public record McpGatewaySourceDef(String name) implements SourceDefinition {}
