/*
 * Returns the resource names an MCP proxy declares, sorted for display. The lookup answers with
 * one of three outcomes. The switch turns a proxy the caller cannot see into a not-found error and
 * an unreadable definition into a technical error. A list of names becomes the sorted output.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeclaredResources;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Lists an MCP proxy's declared resources, for the OAuth2-resource picker of the plan form.
 *
 * <p>Listed in a case-insensitive order, with the exact string breaking ties, so the order stays
 * deterministic.
 */
@UseCase
@RequiredArgsConstructor
public class ListMcpDeclaredResourcesUseCase {

    /**
     * Example: ["b", "B", "a"] sorts to ["a", "B", "b"]. Case-insensitively, "B" and "b" tie, and
     * natural order then puts uppercase 'B' first because its char value is lower.
     */
    private static final Comparator<String> PICKER_ORDER =
        String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    private final McpProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        McpDeclaredResources declared = lookupService.findDeclaredResources(
            input.executionContext(),
            input.isAdmin(),
            input.userId(),
            input.mcpProxyId()
        );
        // The switch has no default branch, so the language requires these cases to cover every
        // McpDeclaredResources outcome. A new outcome type needs its own case here.
        return switch (declared) {
            case McpDeclaredResources.ProxyNotVisible ignored -> throw new McpProxyNotFoundException(input.mcpProxyId());
            case McpDeclaredResources.DefinitionUnreadable ignored -> throw new TechnicalDomainException(
                "Cannot list the declared resources for MCP proxy [" + input.mcpProxyId() + "]: its API definition could not be read."
            );
            // Sorting makes a new list via the stream, so the names held by the lookup result keep
            // their order.
            case McpDeclaredResources.Names(var values) -> new Output(values.stream().sorted(PICKER_ORDER).toList());
        };
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String mcpProxyId) {}

    public record Output(List<String> names) {}
}
