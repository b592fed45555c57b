package com.mineza.gamma.module.aim.core.mcp_tool.use_case;

import com.mineza.gamma.module.aim.core.apim_api.domain_service.ImportableApiDomainService;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.mcp_tool.domain_service.McpToolValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.InvalidMcpToolException;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.ImportMcpToolsCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ApimApiSourceWriter;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.EntityIdSlug;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Imports APIs as catalog sources with MCP tools: each declared source is resolved to an APIM API source (reused or created) and one tool is created per command tool. Sources, names and slugs are checked before any tool is saved.
 */
@UseCase
@RequiredArgsConstructor
public class ImportMcpToolsFromApisUseCase {

    /**
     * Qualifies slugs into entity ids for error messages only; the slugs themselves are what get
     * claimed and saved.
     */
    private static final String KIND = "mcp-tool";

    private final McpToolRepository mcpToolRepository;
    private final McpToolValidationDomainService validation;
    private final ApimApiSourceWriter apimApiSourceWriter;
    private final ImportableApiDomainService importableApis;

    public Output execute(Input input) {
        ImportMcpToolsCommand command = input.command();

        Set<String> declaredApiIds = new HashSet<>();
        Map<String, String> declaredApiNames = new HashMap<>();
        for (var src : command.sources()) {
            // Keeps the first declared name, but a repeated apiId is rejected on the next line
            // anyway, so each name comes from a single declaration.
            declaredApiNames.putIfAbsent(src.apiId(), src.apiName());
            if (!declaredApiIds.add(src.apiId())) {
                throw new InvalidMcpToolException("mcp-tool.import.duplicate-source",
                        "apiId '" + src.apiId() + "' declared more than once in sources");
            }
        }
        // Every tool must point at a declared source. All checks in this loop run before any
        // lookup or write, and the first failing tool aborts the whole import.
        for (var tool : command.tools()) {
            if (!declaredApiIds.contains(tool.apiId())) {
                throw new InvalidMcpToolException("mcp-tool.import.orphan-tool",
                        "tool '" + tool.definition().name() + "' references apiId '" + tool.apiId() + "' which is not declared in sources");
            }
            validation.validate(tool.definition());
            // Reject unusable tool names before anything is written.
            String apiName = declaredApiNames.get(tool.apiId());
            // Falls back to the apiId so the error still names an API when the declaration carries
            // no name.
            requireUsableName(tool, apiName != null ? apiName : tool.apiId());
        }

        // Verify every declared API is importable for the viewer before any source is created; the returned name is used from here on.
        var apiNameByApiId = new HashMap<String, String>();
        for (var src : command.sources()) {
            // The importable check runs for every source before any source is created. The name it
            // returns replaces the declared name for slugs, messages and source creation.
            apiNameByApiId.put(src.apiId(), importableApis.requireImportable(input.organizationId(), input.environmentId(), src.apiId(), input.viewer()));
        }

        // Plan and claim every slug, in tool order. Tools whose API name yields no slug are prefixed with their source id once the sources exist.
        var claimed = new HashMap<String, PlannedTool>();
        // Keyed by object identity, so two command tools that compare equal still each keep their
        // own plan.
        var plannedByTool = new IdentityHashMap<ImportMcpToolsCommand.ImportTool, PlannedTool>();
        var prefixedBySource = new ArrayList<ImportMcpToolsCommand.ImportTool>();
        // Claims happen in tool order, so the first of two colliding tools wins and the later one
        // is reported. These claims all finish before any source is written.
        for (var tool : command.tools()) {
            String apiSlug = EntityIdSlug.toSlug(apiNameByApiId.get(tool.apiId()));
            // Null means the API name yields no slug. The tool is deferred because its prefix, the
            // source id, only exists after resolveOrCreate.
            if (apiSlug == null) { // API name yields no slug: prefix with the source id once known
                prefixedBySource.add(tool);
                continue;
            }
            plannedByTool.put(tool, claim(claimed, plan(tool, apiNameByApiId, apiSlug), input.environmentId()));
        }
        var sourceByApiId = new HashMap<String, ApimApiSourceWriter.ApimApiSource>();
        // Called exactly once per declared source, after every check that does not need a source
        // id.
        for (var src : command.sources()) {
            sourceByApiId.put(src.apiId(),
                    apimApiSourceWriter.resolveOrCreate(input.environmentId(), input.organizationId(), src.apiId(), apiNameByApiId.get(src.apiId()), src.configuration()));
        }
        // These claims run after resolveOrCreate has run for every source. A collision here is
        // raised at that point.
        for (var tool : prefixedBySource) {
            String sourceId = sourceByApiId.get(tool.apiId()).sourceId();
            plannedByTool.put(tool, claim(claimed, plan(tool, apiNameByApiId, sourceId), input.environmentId()));
        }

        // Every slug is claimed and every source exists.
        List<McpTool> created = new ArrayList<>(command.tools().size());
        // One instant is shared by the creation and update dates of every tool in the batch.
        Instant now = Instant.now();
        for (var tool : command.tools()) {
            PlannedTool planned = plannedByTool.get(tool);
            var source = sourceByApiId.get(tool.apiId());
            McpTool item = McpTool.builder()
                    .id(UUID.randomUUID().toString())
                    .slug(planned.slug())
                    .sourceId(source.sourceId())
                    .sourceKind(source.sourceKind())
                    .parentId(null)
                    .organizationId(input.organizationId())
                    .environmentId(input.environmentId())
                    .creationDate(now)
                    .updateDate(now)
                    .metadata(Map.of())
                    .definition(tool.definition())
                    .extensions(new McpToolExtensions(null, tool.gatewayMapping()))
                    .build();
            // The output holds what the repository returned, not the built item.
            created.add(mcpToolRepository.save(item));
        }
        return new Output(created);
    }

    /**
     * Rejects a tool whose name is missing or has no letter or digit, with a distinct message for each case.
     */
    private static void requireUsableName(ImportMcpToolsCommand.ImportTool tool, String apiName) {
        String name = tool.definition().name();
        McpToolValidationDomainService.nameProblem(name).ifPresent(problem -> {
            // The switch has no default, so a new problem constant must be given its own message
            // here.
            throw switch (problem) {
                case MISSING -> new InvalidMcpToolException("mcp-tool.import.name-required",
                        "A tool of API '" + apiName + "' has no name. Give it one.");
                case NO_LETTER_OR_DIGIT -> new InvalidMcpToolException("mcp-tool.import.name-unusable",
                        "Tool name '" + name + "' of API '" + apiName + "' needs at least one letter or digit.");
            };
        });
    }

    private static PlannedTool plan(ImportMcpToolsCommand.ImportTool tool, Map<String, String> apiNameByApiId, String prefix) {
        // The slug comes from "<prefix>-<name>". For example, prefix "billing" and name "refund"
        // give toSlug("billing-refund").
        return new PlannedTool(tool, apiNameByApiId.get(tool.apiId()), EntityIdSlug.toSlug(prefix + "-" + tool.definition().name()));
    }

    private PlannedTool claim(Map<String, PlannedTool> claimed, PlannedTool planned, String environmentId) {
        String entityId = CatalogEntityId.qualify(KIND, planned.slug());
        // Checks the batch before the repository, so a clash inside the import is reported as a
        // duplicate name even when the slug is also stored.
        PlannedTool earlier = claimed.putIfAbsent(planned.slug(), planned);
        // Two tools of this import planned onto the same slug.
        if (earlier != null) {
            throw new InvalidMcpToolException("mcp-tool.import.duplicate-name", sameIdMessage(earlier, planned, entityId));
        }
        // Only slugs already stored in the same environment count as taken.
        if (mcpToolRepository.findBySlug(environmentId, planned.slug()).isPresent()) {
            throw McpToolAlreadyExistsException.forApiTool(planned.name(), planned.apiName(), entityId);
        }
        return planned;
    }

    private static String sameIdMessage(PlannedTool earlier, PlannedTool later, String entityId) {
        // Same name under the same API is a plain duplicate. Otherwise, different names or APIs
        // collapsed onto one slug, and the message names both tools.
        if (earlier.name().equals(later.name()) && earlier.tool().apiId().equals(later.tool().apiId())) {
            return "Two tools of API '" + later.apiName() + "' are named '" + later.name() + "'. Give each tool a distinct name.";
        }
        return "Tools '" + earlier.name() + "' (API '" + earlier.apiName() + "') and '" + later.name() + "' (API '"
                + later.apiName() + "') would both get the id " + entityId + ". Give each tool a distinct name.";
    }

    /** A command tool staged for import, its target id already derived; {@code apiName} is carried only to word an error precisely. */
    private record PlannedTool(ImportMcpToolsCommand.ImportTool tool, String apiName, String slug) {

        String name() {
            return tool.definition().name();
        }
    }

    public record Input(ImportMcpToolsCommand command, String organizationId, String environmentId, User viewer) {}

    public record Output(List<McpTool> tools) {}
}
