package com.mineza.gamma.module.aim.core.mcp.exception;

import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

/** The caller sees the MCP proxy but may not manage it (403). */
public class McpProxyAccessNotAllowedException extends ForbiddenAccessException {}
