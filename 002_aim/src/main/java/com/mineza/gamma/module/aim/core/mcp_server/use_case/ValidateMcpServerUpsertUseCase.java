/*
 * Dry run of the upsert checks that writes nothing: it runs the same validation, stops with the
 * issue list on a severe issue, then runs discovery when the validation service requires it. A
 * discovery failure is added to the issues rather than thrown, and the discovered definition
 * itself is not kept.
 */
package com.mineza.gamma.module.aim.core.mcp_server.use_case;

import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerUpsertValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.model.UpsertMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerDiscovery;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.UseCase;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Checks whether {@link UpsertMcpServerUseCase} would admit an upsert, without writing anything.
 *
 * <p>Runs the same validation and, when required, the same discovery.
 */
@UseCase
@RequiredArgsConstructor
public class ValidateMcpServerUpsertUseCase {

    private final McpServerUpsertValidationDomainService validation;
    private final McpServerDiscovery mcpServerDiscovery;

    public Output execute(Input input) {
        UpsertMcpServerCommand command = input.command();
        String environmentId = input.environmentId();

        // A severe issue returns at once, so discovery is never attempted on an invalid command.
        List<ValidationIssue> issues = new ArrayList<>(validation.validate(environmentId, command));
        if (issues.stream().anyMatch(ValidationIssue::isSevere)) {
            return new Output(issues);
        }

        // A failed discovery is reported as an issue.
        McpServerExtensions extensions = validation.toExtensions(command);
        // The extensions are built from the command alone; no stored server is looked up to merge
        // choices, unlike the upsert.
        if (validation.requiresDiscovery(environmentId, command, extensions)) {
            try {
                // The result is discarded; only whether discovery throws matters here.
                mcpServerDiscovery.discover(extensions);
            } catch (InvalidMcpServerException e) {
                issues.add(McpServerUpsertValidationDomainService.discoveryFailed(e));
            }
        }

        return new Output(issues);
    }

    public record Input(UpsertMcpServerCommand command, String organizationId, String environmentId) {}

    public record Output(List<ValidationIssue> issues) {}
}
