/*
 * Conflict raised when creating an MCP tool would reuse an entity id or an existing tool name
 * under the same API; both factories pass the entity id to the base class and every instance
 * reports one fixed code.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.exception;

import io.gravitee.apim.core.exception.ConflictDomainException;

/**
 * Thrown when a create targets an entity ID or a (API, name) slug already taken in the
 * environment.
 */
public class McpToolAlreadyExistsException extends ConflictDomainException {

    /**
     * Public so callers can match the conflict without parsing the message.
     */
    public static final String CODE = "mcp-tool.already-exists";

    public McpToolAlreadyExistsException(String message, String entityId) {
        super(message, entityId);
    }

    public static McpToolAlreadyExistsException forEntityId(String entityId) {
        return new McpToolAlreadyExistsException("A tool with id '" + entityId + "' already exists in this environment.", entityId);
    }

    /**
     * The message names the tool, the API and the clashing entity id, and tells the user to rename
     * the tool or leave it out.
     */
    public static McpToolAlreadyExistsException forApiTool(String toolName, String apiName, String entityId) {
        return new McpToolAlreadyExistsException(
            "A tool named '" + toolName + "' already exists for API '" + apiName + "' (" + entityId + "). Rename it or leave it out.",
            entityId
        );
    }

    @Override
    public String code() {
        return CODE;
    }
}
