/*
 * Conflict raised when a source's items are still served by studios, so it cannot be deleted yet.
 * It builds the user-facing message from the studio references, keeps them for the caller, and
 * exposes a stable error code.
 */
package com.mineza.gamma.module.aim.core.source.exception;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.exception.ConflictDomainException;

import java.util.List;

/** Deleting a source whose items are still served by a studio. */
public class SourceInUseException extends ConflictDomainException {

    /**
     * Marked transient, so the references are left out when the exception itself is serialized.
     */
    private final transient List<McpServerReferenceChecker.StudioReference> references;

    public SourceInUseException(String sourceId, List<McpServerReferenceChecker.StudioReference> references) {
        // With one reference the message says "that studio", with two or more "those studios".
        super(
            "This source has items served by " +
            McpServerReferenceChecker.StudioReference.describe(references) +
            ". Remove them from " +
            (references.size() == 1 ? "that studio" : "those studios") +
            " first.",
            sourceId
        );
        this.references = references;
    }

    /** Studios still serving items of the source. */
    public List<McpServerReferenceChecker.StudioReference> references() {
        return references;
    }

    public String code() {
        // Fixed code callers can match on instead of parsing the message.
        return "source.in_use";
    }
}
