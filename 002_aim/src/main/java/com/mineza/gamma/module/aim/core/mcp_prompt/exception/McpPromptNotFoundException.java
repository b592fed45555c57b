/*
 * Not-found error whose message shows the requested id inside square brackets.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class McpPromptNotFoundException extends NotFoundDomainException {

    public McpPromptNotFoundException(String id) {
        super("MCP prompt [" + id + "] not found");
    }
}
