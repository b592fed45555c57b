/*
 * Signals a conflict when an MCP server still referenced by Studios is about to be deleted,
 * building a readable message from those references and keeping them for callers.
 */
package com.mineza.gamma.module.aim.core.mcp_server.exception;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.exception.ConflictDomainException;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The MCP server is used by at least one MCP Studio and cannot be deleted. The referencing Studios
 * are kept so callers can name them.
 */
public class McpServerInUseException extends ConflictDomainException {

    /**
     * Being transient, the list is skipped by Java serialization, so a deserialized exception
     * returns null from references().
     */
    private final transient List<McpServerReferenceChecker.StudioReference> references;

    public McpServerInUseException(String mcpServerId, List<McpServerReferenceChecker.StudioReference> references) {
        super(message(references), mcpServerId);
        this.references = references;
    }

    private static String message(List<McpServerReferenceChecker.StudioReference> references) {
        int count = references.size();
        // With two studios A at /a and B at /b, this gives "A (/a), B (/b)" and the message reads
        // "used by 2 MCP Studios". An empty list yields "0 MCP Studios" and an empty name list.
        String studios = references.stream().map(studio -> studio.name() + " (" + studio.contextPath() + ")").collect(Collectors.joining(", "));
        return (
            "This MCP server is used by " +
            count +
            " MCP " +
            (count == 1 ? "Studio" : "Studios") +
            " and cannot be deleted: " +
            studios +
            ". Remove its tools, prompts and resources from " +
            (count == 1 ? "it" : "them") +
            " first."
        );
    }

    public List<McpServerReferenceChecker.StudioReference> references() {
        return references;
    }

    public String code() {
        return "mcp-server.in_use";
    }
}
