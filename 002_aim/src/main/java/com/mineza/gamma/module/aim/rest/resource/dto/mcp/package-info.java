/**
 * Request/response DTOs of the MCP REST resources.
 */
@NullMarked
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import org.jspecify.annotations.NullMarked;
