/*
 * Maps automation requests for catalog MCP servers onto the MCP server use cases. Each request
 * first binds the JSON spec to AimCatalogMcpServerSpec and checks its bean constraints. A spec
 * that fails either step returns its issues at once, with the spec echoed back. A valid spec
 * becomes an UpsertMcpServerCommand for the validate or upsert use case. The returned state is
 * either the redacted input spec or a state node built from the stored server, listing the names
 * of its tools, prompts and resources. Header values and client secrets are removed from any
 * echoed spec, and the built state never writes them.
 */
package com.mineza.gamma.module.aim.infra.adapter.automation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.ListMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.ListMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.UpsertMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DeleteMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.GetMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.UpsertMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ValidateMcpServerUpsertUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ListMcpToolUseCase;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;
import com.mineza.gamma.module.aim.infra.automation.model.AimCatalogMcpServerAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimCatalogMcpServerSpec;

import io.gravitee.apim.plugin.gamma.api.automation.AutomationContext;
import io.gravitee.apim.plugin.gamma.api.automation.AutomationIssue;
import io.gravitee.apim.plugin.gamma.api.automation.ResourceKind;
import io.gravitee.apim.plugin.gamma.api.automation.UpsertResult;
import io.gravitee.rest.api.model.permissions.RolePermission;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * {@link AutomationResourceHandler} declaring catalog MCP servers. The spec binds {@code AimCatalogMcpServerSpec}; the
 * state adds the tools, prompts and resources the platform discovered, and never reports a credential.
 */
public class CatalogMcpServerAutomationHandler implements AutomationResourceHandler {

    /**
     * The path the adapter routes on, readable within the package.
     */
    static final String KIND_PATH = "catalog/mcp-servers";
    /**
     * Ties the path to the ENVIRONMENT_AI_CATALOG permission.
     */
    private static final ResourceKind KIND = new ResourceKind(KIND_PATH, RolePermission.ENVIRONMENT_AI_CATALOG);
    /**
     * Each list call reads only page 1 of this size, so a server with more than 1000 tools,
     * prompts or resources reports just the first 1000.
     */
    private static final int ITEMS_PER_SERVER = 1000;

    /**
     * Unknown spec fields make treeToValue throw, which parse turns into an issue and does not
     * silently drop.
     */
    private final ObjectMapper json = new ObjectMapper()
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    /**
     * Built once per handler and reused by every parse.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private final ValidateMcpServerUpsertUseCase validateMcpServerUpsertUseCase;
    private final UpsertMcpServerUseCase upsertMcpServerUseCase;
    private final GetMcpServerUseCase getMcpServerUseCase;
    private final ListMcpToolUseCase listMcpToolUseCase;
    private final ListMcpPromptUseCase listMcpPromptUseCase;
    private final ListMcpResourceUseCase listMcpResourceUseCase;
    private final DeleteMcpServerUseCase deleteMcpServerUseCase;
    /**
     * Read on each upsert, so the user is resolved per call and not at construction.
     */
    private final Supplier<String> currentUserId;

    public CatalogMcpServerAutomationHandler(
        ValidateMcpServerUpsertUseCase validateMcpServerUpsertUseCase,
        UpsertMcpServerUseCase upsertMcpServerUseCase,
        GetMcpServerUseCase getMcpServerUseCase,
        ListMcpToolUseCase listMcpToolUseCase,
        ListMcpPromptUseCase listMcpPromptUseCase,
        ListMcpResourceUseCase listMcpResourceUseCase,
        DeleteMcpServerUseCase deleteMcpServerUseCase,
        Supplier<String> currentUserId
    ) {
        this.validateMcpServerUpsertUseCase = validateMcpServerUpsertUseCase;
        this.upsertMcpServerUseCase = upsertMcpServerUseCase;
        this.getMcpServerUseCase = getMcpServerUseCase;
        this.listMcpToolUseCase = listMcpToolUseCase;
        this.listMcpPromptUseCase = listMcpPromptUseCase;
        this.listMcpResourceUseCase = listMcpResourceUseCase;
        this.deleteMcpServerUseCase = deleteMcpServerUseCase;
        this.currentUserId = currentUserId;
    }

    @Override
    public ResourceKind kind() {
        return KIND;
    }

    @Override
    public UpsertResult<ObjectNode> validate(AutomationContext context, ResourceKind kind, String id, ObjectNode spec) {
        // A spec that fails parsing skips the use case entirely.
        var parsed = parse(spec);
        if (parsed.issues() != null) {
            // Redacts a deep copy so the caller's spec node keeps its secrets untouched.
            return new UpsertResult<>(redact(spec.deepCopy()), parsed.issues());
        }
        // Only validates and writes nothing. The state returned is the redacted input, not stored
        // data.
        var output = validateMcpServerUpsertUseCase.execute(
            new ValidateMcpServerUpsertUseCase.Input(toCommand(id, parsed.spec()), context.organizationId(), context.environmentId())
        );
        return new UpsertResult<>(redact(spec.deepCopy()), toIssues(output.issues()));
    }

    @Override
    public UpsertResult<ObjectNode> upsert(AutomationContext context, ResourceKind kind, String id, ObjectNode spec) {
        // The same parse gate as validate, so a spec that validate rejects is never written.
        var parsed = parse(spec);
        if (parsed.issues() != null) {
            return new UpsertResult<>(redact(spec.deepCopy()), parsed.issues());
        }
        var output = upsertMcpServerUseCase.execute(
            new UpsertMcpServerUseCase.Input(toCommand(id, parsed.spec()), context.organizationId(), context.environmentId(), currentUserId.get())
        );
        // With no server in the output, the redacted spec is echoed back. Otherwise the state is
        // built from the stored server, using the hrid from the spec.
        ObjectNode state = output.server() == null ? redact(spec.deepCopy()) : state(context.environmentId(), parsed.spec().getHrid(), output.server());
        return new UpsertResult<>(state, toIssues(output.issues()));
    }

    @Override
    public Optional<ObjectNode> findById(AutomationContext context, ResourceKind kind, String id) {
        // Here the requested id doubles as the hrid written into the state.
        try {
            McpServer server = getMcpServerUseCase.execute(new GetMcpServerUseCase.Input(context.environmentId(), id)).server();
            return Optional.of(state(context.environmentId(), id, server));
        } catch (McpServerNotFoundException notFound) {
            return Optional.empty();
        }
    }

    @Override
    public boolean deleteById(AutomationContext context, ResourceKind kind, String id) {
        // True once the use case returns. False only for McpServerNotFoundException, and other
        // failures propagate.
        try {
            deleteMcpServerUseCase.execute(new DeleteMcpServerUseCase.Input(context.environmentId(), id));
            return true;
        } catch (McpServerNotFoundException notFound) {
            return false;
        }
    }

    /**
     * Exactly one of spec and issues is non-null: a spec when parsing succeeded, issues otherwise.
     */
    private record Parsed(AimCatalogMcpServerSpec spec, List<AutomationIssue> issues) {}

    /** The spec, or the issues that keep it from being read or from passing its constraints. */
    private Parsed parse(ObjectNode node) {
        // Bean validation runs only after binding succeeds. Each violation becomes a severe issue
        // of the form "path: message".
        try {
            var spec = json.treeToValue(node, AimCatalogMcpServerSpec.class);
            var violations = validator.validate(spec);
            if (!violations.isEmpty()) {
                return new Parsed(null, violations.stream().map(v -> AutomationIssue.severe(v.getPropertyPath() + ": " + v.getMessage())).toList());
            }
            return new Parsed(spec, null);
        } catch (UnrecognizedPropertyException e) {
            return new Parsed(null, List.of(AutomationIssue.severe("Unknown property [" + e.getPropertyName() + "] in the spec")));
        } catch (JsonProcessingException e) {
            // Uses the parser's original message, without location details.
            return new Parsed(null, List.of(AutomationIssue.severe("Invalid spec: " + e.getOriginalMessage())));
        }
    }

    private static UpsertMcpServerCommand toCommand(String id, AimCatalogMcpServerSpec spec) {
        // Calls connection methods directly, so it relies on the spec's connection being present.
        var connection = spec.getConnection();
        AimCatalogMcpServerAuth auth = connection.getAuth();
        // A missing auth block counts as "none". The type must match "header" or "oauth2" exactly,
        // and any other value gives None, so "OAuth2" is treated as no auth.
        UpsertMcpServerCommand.Auth commandAuth = switch (auth == null ? "none" : auth.getType()) {
            case "header" -> new UpsertMcpServerCommand.Header(auth.getHeaderName(), auth.getHeaderValue());
            case "oauth2" -> new UpsertMcpServerCommand.OAuth2(auth.getClientId(), auth.getClientSecret(), auth.getTokenUrl(), auth.getScope());
            default -> new UpsertMcpServerCommand.None();
        };
        // A null endpoint or transport stays null. Otherwise the endpoint is converted with
        // toString and the transport with getValue.
        return new UpsertMcpServerCommand(
            id,
            spec.getEntityId(),
            spec.getDescription(),
            connection.getEndpoint() == null ? null : connection.getEndpoint().toString(),
            connection.getTransport() == null ? null : connection.getTransport().getValue(),
            commandAuth
        );
    }

    /** The server as declared, with the tools, prompts and resources discovered on it; no credential. */
    private ObjectNode state(String environmentId, String hrid, McpServer server) {
        // Builds the state from the server's extensions and its discovered items.
        var extensions = server.extensions();
        ObjectNode state = json.createObjectNode();
        state.put("hrid", hrid);
        // The entity id is rebuilt from the slug, so slug weather gives "mcp-server.weather".
        state.put("entityId", "mcp-server." + server.slug());
        // Without extensions, the state holds only hrid, entityId and the three name lists.
        if (extensions != null) {
            state.put("description", extensions.description());
            ObjectNode connection = state.putObject("connection");
            connection.put("endpoint", extensions.endpoint());
            connection.put("transport", extensions.transport());
            ObjectNode auth = connection.putObject("auth");
            // A missing auth type is reported as "none". Only non-secret auth fields are written,
            // never a header value or a client secret.
            auth.put("type", extensions.authType() == null ? "none" : extensions.authType());
            auth.put("headerName", extensions.authHeaderName());
            auth.put("clientId", extensions.oauthClientId());
            auth.put("tokenUrl", extensions.oauthTokenUrl());
            auth.put("scope", extensions.oauthScope());
        }
        var tools = state.putArray("tools");
        // Only the names of the items on the first page are added.
        listMcpToolUseCase.execute(new ListMcpToolUseCase.Input(environmentId, null, server.id(), 1, ITEMS_PER_SERVER)).page().content()
            .forEach(tool -> tools.add(tool.definition().name()));
        var prompts = state.putArray("prompts");
        listMcpPromptUseCase.execute(new ListMcpPromptUseCase.Input(environmentId, null, server.id(), 1, ITEMS_PER_SERVER)).page().content()
            .forEach(prompt -> prompts.add(prompt.definition().name()));
        var resources = state.putArray("resources");
        listMcpResourceUseCase.execute(new ListMcpResourceUseCase.Input(environmentId, null, server.id(), 1, ITEMS_PER_SERVER)).page().content()
            .forEach(resource -> resources.add(resource.definition().name()));
        return state;
    }

    private static ObjectNode redact(ObjectNode spec) {
        // path() returns a missing node instead of null, so a spec without connection.auth fails
        // the instanceof check and is returned unchanged.
        if (spec.path("connection").path("auth") instanceof ObjectNode auth) {
            // Removes the fields in place on the node passed in, which is why every caller passes
            // a deepCopy.
            auth.remove(List.of("headerValue", "clientSecret"));
        }
        return spec;
    }

    private static List<AutomationIssue> toIssues(List<ValidationIssue> issues) {
        // Keeps each message and maps isSevere to a severe issue and everything else to a warning.
        return issues.stream().map(issue -> issue.isSevere() ? AutomationIssue.severe(issue.message()) : AutomationIssue.warning(issue.message())).toList();
    }
}
