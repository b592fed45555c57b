/*
 * Conflict raised when deleting a tool that MCP proxies still reference; it keeps the list of
 * those references for callers to report.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.exception;

import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;

import io.gravitee.apim.core.exception.ConflictDomainException;

import java.util.List;

/**
 * Thrown when a delete attempt finds live references to the tool.
 */
public class McpToolInUseException extends ConflictDomainException {

    /**
     * Transient, so the list is left out of Java serialization and reads back as null after
     * deserialization.
     */
    private final transient List<ToolReferenceChecker.ToolReference> references;

    public McpToolInUseException(String toolId, List<ToolReferenceChecker.ToolReference> references) {
        // The message is fixed; the tool id goes to the base class alongside it.
        super("This tool is referenced by one or more MCP proxies and cannot be deleted.", toolId);
        this.references = references;
    }

    public List<ToolReferenceChecker.ToolReference> references() {
        return references;
    }

    @Override
    public String code() {
        return "mcp-tool.in_use";
    }
}
