/*
 * Immutable name-and-version pair identifying an MCP server.
 */
package com.mineza.gamma.module.aim.catalog.def;

public record ServerInfo(String name, String version) {}
