/*
 * Signals a conflict when an MCP resource cannot be deleted because studios still serve it. It
 * keeps the list of studio references and builds a readable message from them.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.exception;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.exception.ConflictDomainException;

import java.util.List;

/** Thrown when deleting an MCP resource still served by one or more studios. */
public class McpResourceInUseException extends ConflictDomainException {

    /**
     * Marked transient, so Java serialization of the exception leaves this list out.
     */
    private final transient List<McpServerReferenceChecker.StudioReference> references;

    public McpResourceInUseException(String resourceId, List<McpServerReferenceChecker.StudioReference> references) {
        // The message is singular or plural by list size: one reference gives "that studio" and
        // two or more give "those studios". The resource id goes to the parent constructor with
        // the message.
        super(
            "This resource is served by " +
            McpServerReferenceChecker.StudioReference.describe(references) +
            ". Remove it from " +
            (references.size() == 1 ? "that studio" : "those studios") +
            " first.",
            resourceId
        );
        this.references = references;
    }

    public List<McpServerReferenceChecker.StudioReference> references() {
        return references;
    }

    /**
     * A fixed error code string, the same for every instance.
     */
    public String code() {
        return "mcp-resource.in_use";
    }
}
