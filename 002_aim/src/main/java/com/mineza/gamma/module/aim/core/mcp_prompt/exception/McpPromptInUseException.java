/*
 * Conflict error raised when a prompt still served by studios is deleted. It keeps the studio
 * references for callers and builds its message from them, with wording that depends on the list
 * size.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.exception;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.exception.ConflictDomainException;

import java.util.List;

public class McpPromptInUseException extends ConflictDomainException {

    private final transient List<McpServerReferenceChecker.StudioReference> references;

    public McpPromptInUseException(String promptId, List<McpServerReferenceChecker.StudioReference> references) {
        // With exactly one reference the message ends "Remove it from that studio first."; any
        // other size says "those studios".
        super(
            "This prompt is served by " + McpServerReferenceChecker.StudioReference.describe(references) +
                ". Remove it from " + (references.size() == 1 ? "that studio" : "those studios") + " first.",
            promptId
        );
        this.references = references;
    }

    public List<McpServerReferenceChecker.StudioReference> references() {
        return references;
    }

    /**
     * Fixed machine-readable code, the same for every instance.
     */
    public String code() {
        return "mcp-prompt.in_use";
    }
}
