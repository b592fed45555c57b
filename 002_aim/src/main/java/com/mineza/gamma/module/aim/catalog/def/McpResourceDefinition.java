/*
 * Immutable value describing one MCP resource: URI, name, description and MIME type.
 */
package com.mineza.gamma.module.aim.catalog.def;

public record McpResourceDefinition(String uri, String name, String description, String mimeType) {}
