package com.mineza.gamma.module.aim.core.mcp_server.model;

import org.jspecify.annotations.Nullable;

/** {@code serverInfo} advertised by the upstream at discovery. */
public record ServerInfo(@Nullable String name, @Nullable String version) {}
