/*
 * Returns the imported server with counts of its tools, prompts and resources.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

public record McpServerImportResponse(
        McpServerResponse server,
        int toolCount,
        int promptCount,
        int resourceCount
) {
}
