/*
 * Translates declarative MCP proxy resources between the automation API's JSON spec and the proxy
 * domain use cases, in both directions. Validate and upsert share one front half: parse binds the
 * JSON to AimMcpProxySpec and runs Bean Validation plus the studio tool entityId check, then
 * toCommand applies the mode rules and plan bindings and builds an UpsertMcpProxyCommand. Any
 * issue at either stage stops the flow and returns the issues with a view of the input. Validate
 * then hands the command to the validate use case and upsert to the upsert use case, while
 * findById and deleteById go straight to their use cases. Stored state comes back through state,
 * and each outgoing JSON view, whether echo, preview or state, passes through redact so the secret
 * field names are stripped.
 */
package com.mineza.gamma.module.aim.infra.adapter.automation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyLifecycleException;
import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDeclaredState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyLifecycleState;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.use_case.DeleteDeclaredMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetDeclaredMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpsertMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ValidateMcpProxyUpsertUseCase;
import com.mineza.gamma.module.aim.core.shared.McpEngineType;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyApiKeyPlanSecurity;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyApiKeyUpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyAuth0IdentityProvider;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyBasicUpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyBearerUpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyGenericIdentityProvider;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyGraviteeAmIdentityProvider;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyIdentityProvider;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyKeyLessPlanSecurity;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyLifecycleState;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyMode;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyNoUpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyOAuth2PlanSecurity;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyOAuth2UpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyPassthroughUpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyPlan;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyPlanSecurity;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyProxy;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxySpec;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyState;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyStudio;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyStudioTool;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyStudioUpstreamAuth;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyToolStatus;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyUpstreamAuth;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.McpUpstreamAuthConnectorMapper;

import io.gravitee.apim.plugin.gamma.api.automation.AutomationContext;
import io.gravitee.apim.plugin.gamma.api.automation.AutomationIssue;
import io.gravitee.apim.plugin.gamma.api.automation.ResourceKind;
import io.gravitee.apim.plugin.gamma.api.automation.UpsertResult;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * {@link AutomationResourceHandler} declaring MCP proxies and studios. The spec binds the {@code AimMcpProxySpec}
 * model and is checked by its Bean Validation constraints, the platform-derived field checks and the mode and plan
 * mapping rules. The state mirrors the same JSON names, with secrets redacted.
 */
public class McpProxyAutomationHandler implements AutomationResourceHandler {

    /**
     * Resource kind path for this handler; package-private, unlike KIND, so the rest of the
     * package can refer to it.
     */
    static final String KIND_PATH = "mcp-proxies";
    /**
     * Pairs the path with the ENVIRONMENT_API role permission; kind() returns this same instance
     * on each call.
     */
    private static final ResourceKind KIND = new ResourceKind(KIND_PATH, RolePermission.ENVIRONMENT_API);

    /**
     * JSON member names shared by the issue messages, echo and redact; renaming one changes both
     * the text of issues and which nodes redact strips, so each must match the wire model's
     * property name.
     */
    private static final String UPSTREAM_AUTH = "upstreamAuth";
    private static final String STUDIO = "studio";
    private static final String PROXY = "proxy";
    private static final String AUTH = "auth";
    private static final String IDENTITY_PROVIDERS = "identityProviders";
    private static final String PLANS = "plans";
    private static final String SECURITY = "security";
    private static final String TOOLS = "tools";
    private static final String ENTITY_ID = "entityId";

    /** Field names whose values are never reported back in issues, echoes or state. */
    private static final Set<String> SECRET_FIELDS = Set.of("apiKey", "token", "password", "clientSecret");

    /**
     * One mapper serves both directions: FAIL_ON_UNKNOWN_PROPERTIES makes parse reject an unknown
     * spec member with UnrecognizedPropertyException instead of dropping it, and with
     * WRITE_DATES_AS_TIMESTAMPS off, java.time values are written as ISO text rather than numbers.
     */
    private final ObjectMapper json = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        // null members are left out of the serialized views
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    /**
     * Built once per handler and reused by parse on every call.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Use cases reached by the four handler methods; validate passes the organization and
     * environment ids directly, the others pass an ExecutionContext built from them.
     */
    private final ValidateMcpProxyUpsertUseCase validateMcpProxyUpsertUseCase;
    private final UpsertMcpProxyUseCase upsertMcpProxyUseCase;
    private final GetDeclaredMcpProxyUseCase getDeclaredMcpProxyUseCase;
    private final DeleteDeclaredMcpProxyUseCase deleteDeclaredMcpProxyUseCase;
    /**
     * Read afresh on each upsert, findById and deleteById, so the acting user is taken per request
     * rather than at construction; validate never reads it.
     */
    private final Supplier<String> currentUserId;

    /**
     * Stores the collaborators only; nothing is called until a handler method runs.
     */
    public McpProxyAutomationHandler(
        ValidateMcpProxyUpsertUseCase validateMcpProxyUpsertUseCase,
        UpsertMcpProxyUseCase upsertMcpProxyUseCase,
        GetDeclaredMcpProxyUseCase getDeclaredMcpProxyUseCase,
        DeleteDeclaredMcpProxyUseCase deleteDeclaredMcpProxyUseCase,
        Supplier<String> currentUserId
    ) {
        this.validateMcpProxyUpsertUseCase = validateMcpProxyUpsertUseCase;
        this.upsertMcpProxyUseCase = upsertMcpProxyUseCase;
        this.getDeclaredMcpProxyUseCase = getDeclaredMcpProxyUseCase;
        this.deleteDeclaredMcpProxyUseCase = deleteDeclaredMcpProxyUseCase;
        this.currentUserId = currentUserId;
    }

    @Override
    public ResourceKind kind() {
        return KIND;
    }

    /**
     * Runs the same parse and toCommand steps as upsert, then asks the validate use case for
     * issues and returns them with the preview of the parsed spec.
     */
    @Override
    public UpsertResult<ObjectNode> validate(AutomationContext context, ResourceKind kind, String id, ObjectNode spec) {
        // A spec that fails to bind or validate has no typed model, so the raw JSON is echoed
        // back, without its secrets and tool entity ids, instead of a preview.
        var parsed = parse(spec);
        if (parsed.spec() == null) {
            return new UpsertResult<>(echo(spec), parsed.issues());
        }
        // When only the mode or plan rules fail, the typed spec exists, so the reply carries its
        // preview rather than the echo.
        var mapped = toCommand(context, id, parsed.spec());
        if (mapped.command() == null) {
            return new UpsertResult<>(preview(parsed.spec()), mapped.issues());
        }

        var output = validateMcpProxyUpsertUseCase.execute(
            new ValidateMcpProxyUpsertUseCase.Input(mapped.command(), context.organizationId(), context.environmentId())
        );
        // Issues keep their severity through toIssues; the view returned here is always the
        // preview of the spec, never a stored record.
        return new UpsertResult<>(preview(parsed.spec()), toIssues(output.issues()));
    }

    /**
     * Same front half as validate; the upsert use case is reached only when both parse and
     * toCommand report no issues, and it is the only step that needs the current user id.
     */
    @Override
    public UpsertResult<ObjectNode> upsert(AutomationContext context, ResourceKind kind, String id, ObjectNode spec) {
        var parsed = parse(spec);
        if (parsed.spec() == null) {
            return new UpsertResult<>(echo(spec), parsed.issues());
        }
        var mapped = toCommand(context, id, parsed.spec());
        if (mapped.command() == null) {
            return new UpsertResult<>(preview(parsed.spec()), mapped.issues());
        }

        final UpsertMcpProxyUseCase.Output output;
        // A lifecycle failure from the domain is rethrown as McpProxyLifecycleFailedException; any
        // other exception propagates unchanged.
        try {
            output = upsertMcpProxyUseCase.execute(
                new UpsertMcpProxyUseCase.Input(mapped.command(), executionContext(context), currentUserId.get())
            );
        } catch (McpProxyLifecycleException exception) {
            throw new McpProxyLifecycleFailedException(exception);
        }
        if (output.state() == null) {
            // nothing was applied; report the preview with the issues
            return new UpsertResult<>(preview(parsed.spec()), toIssues(output.issues()));
        }
        // With a state, the reply is rendered from the stored record through state, so
        // platform-set values such as studio tool entityIds and tool status appear, and the use
        // case's issues, warnings included, travel with it.
        return new UpsertResult<>(state(output.state()), toIssues(output.issues()));
    }

    /**
     * Empty when the use case finds nothing under id; a found declaration is rendered through
     * state with the same redaction as an upsert reply.
     */
    @Override
    public Optional<ObjectNode> findById(AutomationContext context, ResourceKind kind, String id) {
        return getDeclaredMcpProxyUseCase
            .execute(new GetDeclaredMcpProxyUseCase.Input(executionContext(context), currentUserId.get(), id))
            .map(this::state);
    }

    @Override
    public boolean deleteById(AutomationContext context, ResourceKind kind, String id) {
        // The boolean comes straight from the delete use case.
        return deleteDeclaredMcpProxyUseCase.execute(
            new DeleteDeclaredMcpProxyUseCase.Input(executionContext(context), currentUserId.get(), id)
        );
    }

    /**
     * Builds the platform ExecutionContext from the organization and environment ids; the user id
     * is passed separately to each use case.
     */
    private static ExecutionContext executionContext(AutomationContext context) {
        return new ExecutionContext(context.organizationId(), context.environmentId());
    }

    /**
     * Result of parse: spec is non-null exactly when issues is empty.
     */
    private record Parsed(@Nullable AimMcpProxySpec spec, List<AutomationIssue> issues) {}

    /**
     * Result of toCommand under the same rule: a command only when there are no issues.
     */
    record Mapped(@Nullable UpsertMcpProxyCommand command, List<AutomationIssue> issues) {}

    /** Parses the spec and runs its Bean Validation constraints, then the platform-derived field checks. */
    private Parsed parse(ObjectNode node) {
        AimMcpProxySpec spec;
        try {
            // The catch order matters: UnrecognizedPropertyException is a subtype of
            // JsonProcessingException, so its handler must come first, and Java rejects the
            // reverse order.
            spec = json.treeToValue(node, AimMcpProxySpec.class);
        } catch (UnrecognizedPropertyException exception) {
            // only the unknown property is named, not the listing of accepted ones
            return new Parsed(
                null,
                List.of(AutomationIssue.severe("Unknown property [" + exception.getPropertyName() + "] in the spec"))
            );
        } catch (JsonProcessingException exception) {
            // Any other binding failure, such as a value of the wrong type, becomes one severe
            // issue; getOriginalMessage gives Jackson's message without its location suffix.
            return new Parsed(null, List.of(AutomationIssue.severe("Invalid spec: " + exception.getOriginalMessage())));
        }

        // Constraints run only on a spec that bound; every violation is reported, not only the
        // first, and the derived-field check is skipped while any exist.
        Set<ConstraintViolation<AimMcpProxySpec>> violations = validator.validate(spec);
        if (!violations.isEmpty()) {
            // Violations come from a Set, so the order of the resulting issues is not fixed.
            var issues = violations.stream().map(McpProxyAutomationHandler::toIssue).toList();
            return new Parsed(null, issues);
        }

        List<AutomationIssue> derived = platformDerivedIssues(spec);
        // Derived-field issues also null out the spec, so a declared tool entityId stops both
        // validate and upsert before any mapping.
        return derived.isEmpty() ? new Parsed(spec, List.of()) : new Parsed(null, derived);
    }

    /**
     * A studio tool's {@code entityId} is set by the platform and reported in the state; declaring it in the spec is
     * an issue.
     */
    private static List<AutomationIssue> platformDerivedIssues(AimMcpProxySpec spec) {
        // No studio block means nothing to check; a studio with null tools reads as an empty list.
        if (spec.getStudio() == null) {
            return List.of();
        }
        List<AimMcpProxyStudioTool> tools = nullSafe(spec.getStudio().getTools());
        var issues = new ArrayList<AutomationIssue>();
        // The index is the tool's position in the declared list; a second tool carrying an
        // entityId gives "studio.tools[1].entityId: set by the platform ...".
        for (int index = 0; index < tools.size(); index++) {
            if (tools.get(index).getEntityId() != null) {
                issues.add(AutomationIssue.severe("studio." + TOOLS + "[" + index + "]." + ENTITY_ID + ": " + "set by the platform and reported in the state; leave it out of the spec"));
            }
        }
        return issues;
    }

    /**
     * One Bean Validation violation as an issue on its property path; the invalid value of a secret field is never
     * echoed back.
     */
    private static AutomationIssue toIssue(ConstraintViolation<AimMcpProxySpec> violation) {
        // For a path such as "proxy.upstreamAuth.token" the leaf is "token", a secret, so only the
        // path and message are shown; a path with no dot, such as "name", has lastIndexOf -1 and
        // the whole path is the leaf, giving "name [x]: message" for value "x".
        String path = violation.getPropertyPath().toString();
        String leaf = path.substring(path.lastIndexOf('.') + 1);
        boolean secret = SECRET_FIELDS.contains(leaf);
        // A null invalid value, as for a missing required field, is reported by path alone.
        String subject = secret || violation.getInvalidValue() == null
            ? path
            : path + " [" + violation.getInvalidValue() + "]";
        return AutomationIssue.severe(subject + ": " + violation.getMessage());
    }

    /**
     * Maps the parsed spec to an upsert command, collecting the mode and plan issues; with any issue there is no
     * command.
     */
    static Mapped toCommand(AutomationContext context, String id, AimMcpProxySpec spec) {
        // Mode rules and plan rules feed this one list, so a single call reports every problem at
        // once instead of stopping at the first.
        var issues = new ArrayList<AutomationIssue>();
        // getMode() is dereferenced and its wire value looked up by constant name, so a spec
        // reaching here must carry a mode whose value names an McpProxyMode constant; otherwise
        // valueOf throws IllegalArgumentException.
        McpProxyMode mode = McpProxyMode.valueOf(spec.getMode().getValue());
        // PROXY mode requires the proxy block and forbids the studio block; STUDIO mode is the
        // reverse.
        if (mode == McpProxyMode.PROXY) {
            if (spec.getProxy() == null) {
                issues.add(AutomationIssue.severe("mode [PROXY]: proxy is required; it names the upstream MCP server"));
            }
            if (spec.getStudio() != null) {
                issues.add(AutomationIssue.severe("mode [PROXY]: studio does not apply; declare mode STUDIO to compose a studio from catalog tools"));
            }
            // instanceof is false for a null upstreamAuth, so an omitted auth passes this rule.
            if (spec.getProxy() != null && spec.getProxy().getUpstreamAuth() instanceof AimMcpProxyPassthroughUpstreamAuth) {
                issues.add(AutomationIssue.severe("mode [PROXY]: proxy." + UPSTREAM_AUTH + " [PASSTHROUGH] does not apply; declare NONE, with which a proxy passes the caller's request through"));
            }
        } else {
            if (spec.getProxy() != null) {
                issues.add(AutomationIssue.severe("mode [STUDIO]: proxy does not apply; the upstream servers are the catalog servers the tools come from, each with its credential under studio." + UPSTREAM_AUTH));
            }
            if (spec.getStudio() == null) {
                issues.add(AutomationIssue.severe("mode [STUDIO]: studio is required; it names the tools the studio exposes"));
            }
        }

        // Every declared provider is mapped and passed to the command, duplicates included; only
        // the by-name lookup used for plans drops later duplicates.
        List<McpIdentityProvider> providers = nullSafe(spec.getIdentityProviders())
            .stream()
            .map(McpProxyAutomationHandler::toIdentityProvider)
            .toList();
        // the first provider declared under a name wins
        var providersByName = new LinkedHashMap<String, McpIdentityProvider>();
        providers.forEach(provider -> providersByName.putIfAbsent(provider.name(), provider));

        var plans = new ArrayList<UpsertMcpProxyCommand.UpsertPlan>();
        // The plans list is read without nullSafe, so a spec reaching here must carry a non-null
        // plans list.
        for (AimMcpProxyPlan plan : spec.getPlans()) {
            // For an OAuth2 plan it cannot bind, toPlanSecurity appends to issues and returns
            // null; the plan is left out here, and the now non-empty issues list discards the
            // whole command below.
            McpProxyPlanSecurity security = toPlanSecurity(plan, providersByName, issues);
            if (security != null) {
                // Plan-level flows go through McpProxyFlowWire just as the proxy-level flows do.
                plans.add(new UpsertMcpProxyCommand.UpsertPlan(plan.getName(), security, McpProxyFlowWire.toFlows(plan.getFlows())));
            }
        }

        // Any issue, from the mode or the plans, yields no command; List.copyOf hands callers an
        // unmodifiable list.
        if (!issues.isEmpty()) {
            return new Mapped(null, List.copyOf(issues));
        }
        // The server URL and connector auth are null outside PROXY mode, since the proxy block
        // must be absent there, and the studio selection is built only in STUDIO mode.
        return new Mapped(
            new UpsertMcpProxyCommand(
                id,
                spec.getEntityId(),
                spec.getName(),
                spec.getDescription(),
                spec.getContextPath(),
                spec.getProxy() == null ? null : text(spec.getProxy().getServerUrl()),
                spec.getProxy() == null ? null : toConnectorAuth(spec.getProxy().getUpstreamAuth()),
                providers,
                List.copyOf(plans),
                toLifecycleState(spec.getState()),
                McpProxyFlowWire.toExecution(spec.getFlowExecution()),
                McpProxyFlowWire.toFlows(spec.getFlows()),
                mode == McpProxyMode.STUDIO ? toStudio(context, spec.getStudio()) : null
            ),
            List.of()
        );
    }

    /**
     * Each tool and each upstream auth entry keeps its declared server reference and also resolves
     * it through context.hrids() under "catalog/mcp-servers", so the command carries both forms.
     */
    private static UpsertMcpProxyCommand.UpsertStudio toStudio(AutomationContext context, AimMcpProxyStudio studio) {
        var tools = nullSafe(studio.getTools())
            .stream()
            .map(tool ->
                new UpsertMcpProxyCommand.UpsertStudio.ToolSelection(
                    tool.getServer(),
                    context.hrids().idOf("catalog/mcp-servers", tool.getServer()),
                    tool.getTool(),
                    tool.getAlias()
                )
            )
            .toList();
        var auth = nullSafe(studio.getUpstreamAuth())
            .stream()
            .map(entry ->
                new UpsertMcpProxyCommand.UpsertStudio.UpstreamAuthSelection(
                    entry.getServer(),
                    context.hrids().idOf("catalog/mcp-servers", entry.getServer()),
                    toUpstreamAuth(entry.getAuth())
                )
            )
            .toList();
        // enableFGA is true only when declared true; null or omitted reads as false.
        return new UpsertMcpProxyCommand.UpsertStudio(tools, auth, Boolean.TRUE.equals(studio.getEnableFGA()));
    }

    /** An omitted state reads as {@link McpProxyLifecycleState#STARTED}. */
    private static McpProxyLifecycleState toLifecycleState(@Nullable AimMcpProxyLifecycleState state) {
        // Otherwise the wire value picks the domain constant by name, so the two enums must share
        // constant names.
        return state == null ? McpProxyLifecycleState.STARTED : McpProxyLifecycleState.valueOf(state.getValue());
    }

    // ---- spec to domain ----

    /** The connector map of the proxy's upstream auth, valued with the declared secrets. */
    static @Nullable Map<String, Object> toConnectorAuth(@Nullable AimMcpProxyUpstreamAuth auth) {
        // A NONE or omitted auth maps to null here, so the command then carries no connector map
        // at all.
        McpUpstreamAuth mapped = toUpstreamAuth(auth);
        return mapped == null ? null : McpUpstreamAuthConnectorMapper.toConnectorMap(mapped);
    }

    /** The upstream auth, valued with the declared secrets. */
    static @Nullable McpUpstreamAuth toUpstreamAuth(@Nullable AimMcpProxyUpstreamAuth auth) {
        // case null handles an omitted block and NONE also yields null; each other variant copies
        // its fields, secrets included, into the domain record, and default rejects any wire
        // variant not listed.
        return switch (auth) {
            case null -> null;
            case AimMcpProxyNoUpstreamAuth ignored -> null;
            case AimMcpProxyPassthroughUpstreamAuth ignored -> new McpUpstreamAuth.Passthrough();
            case AimMcpProxyApiKeyUpstreamAuth apiKey -> new McpUpstreamAuth.ApiKey(
                apiKey.getApiKeyHeader(),
                apiKey.getApiKey()
            );
            case AimMcpProxyBearerUpstreamAuth bearer -> new McpUpstreamAuth.Bearer(bearer.getToken());
            case AimMcpProxyBasicUpstreamAuth basic -> new McpUpstreamAuth.Basic(
                basic.getUsername(),
                basic.getPassword()
            );
            // The OAuth2 wire variant maps to ElicitationOAuth, with URIs turned into strings and
            // null scopes into an empty list.
            case AimMcpProxyOAuth2UpstreamAuth oauth -> new McpUpstreamAuth.ElicitationOAuth(
                text(oauth.getAuthorizeUrl()),
                text(oauth.getTokenUrl()),
                oauth.getClientId(),
                oauth.getClientSecret(),
                nullSafe(oauth.getScopes())
            );
            default -> throw new IllegalStateException(
                "Unsupported " + UPSTREAM_AUTH + " type [" + auth.getClass().getSimpleName() + "]"
            );
        };
    }

    /**
     * Each domain provider keeps the declared name, which is the key OAuth2 plans bind to in
     * toCommand.
     */
    static McpIdentityProvider toIdentityProvider(AimMcpProxyIdentityProvider provider) {
        return switch (provider) {
            case AimMcpProxyGraviteeAmIdentityProvider am -> new McpIdentityProvider.GraviteeAm(am.getName());
            // The introspection method is read without a null check and matched by wire value to a
            // domain constant name, so a generic provider must declare it; the last configuration
            // argument is always an empty list here.
            case AimMcpProxyGenericIdentityProvider generic -> new McpIdentityProvider.Generic(
                new McpOAuth2GenericPlanConfig(
                    generic.getName(),
                    text(generic.getIssuerUrl()),
                    generic.getIntrospectionEndpoint(),
                    McpOAuth2GenericPlanConfig.IntrospectionMethod.valueOf(
                        generic.getIntrospectionEndpointMethod().getValue()
                    ),
                    generic.getClientId(),
                    generic.getClientSecret(),
                    generic.getUserInfoEndpoint(),
                    List.of()
                )
            );
            case AimMcpProxyAuth0IdentityProvider auth0 -> new McpIdentityProvider.Auth0(
                new McpOAuth2Auth0Config(auth0.getName(), auth0.getDomain(), auth0.getAudience())
            );
            default -> throw new IllegalStateException(
                "Unsupported " + IDENTITY_PROVIDERS + " type [" + provider.getClass().getSimpleName() + "]"
            );
        };
    }

    /**
     * An OAuth2 plan binds to a declared identity provider by name; a name without a provider is reported as an
     * issue and yields no security.
     */
    static @Nullable McpProxyPlanSecurity toPlanSecurity(
        AimMcpProxyPlan plan,
        Map<String, McpIdentityProvider> providersByName,
        List<AutomationIssue> issues
    ) {
        // Keyless needs no settings; API key and OAuth2 plans map as below.
        return switch (plan.getSecurity()) {
            case AimMcpProxyKeyLessPlanSecurity ignored -> new McpProxyPlanSecurity.Keyless();
            // A null or blank header turns the custom-header flag off and drops the header, so "
            // " gives false and null while "X-Key" gives true and "X-Key"; propagation is on only
            // when declared true.
            case AimMcpProxyApiKeyPlanSecurity apiKey -> new McpProxyPlanSecurity.ApiKey(
                new McpApiKeyConfiguration(
                    McpApiKeyConfiguration.ApiKeySource.valueOf(apiKey.getSource().getValue()),
                    hasText(apiKey.getApiKeyHeader()),
                    hasText(apiKey.getApiKeyHeader()) ? apiKey.getApiKeyHeader() : null,
                    Boolean.TRUE.equals(apiKey.getPropagateApiKey())
                )
            );
            case AimMcpProxyOAuth2PlanSecurity oauth2 -> toOAuth2Security(
                plan.getName(),
                oauth2,
                providersByName,
                issues
            );
            default -> throw new IllegalStateException(
                "Unsupported plan " + SECURITY + " type [" + plan.getSecurity().getClass().getSimpleName() + "]"
            );
        };
    }

    /**
     * Binding fails in two ways, an unknown provider name or scopes on a provider other than
     * GraviteeAm; each adds one issue and returns null so the caller skips the plan.
     */
    private static @Nullable McpProxyPlanSecurity toOAuth2Security(
        String planName,
        AimMcpProxyOAuth2PlanSecurity oauth2,
        Map<String, McpIdentityProvider> providersByName,
        List<AutomationIssue> issues
    ) {
        // The map comes from toCommand, so a provider name declared twice binds to its first
        // declaration.
        McpIdentityProvider provider = providersByName.get(oauth2.getProvider());
        if (provider == null) {
            issues.add(
                AutomationIssue.severe(
                    "plan [" + planName + "]: provider [" + oauth2.getProvider() + "] names no " + "identityProviders entry"
                )
            );
            return null;
        }
        // Null scopes count as none, so an OAuth2 plan without scopes may bind to any provider
        // kind.
        List<String> scopes = nullSafe(oauth2.getScopes());
        // plan scopes are only carried on a Gravitee AM provider; refuse them on any other
        if (!(provider instanceof McpIdentityProvider.GraviteeAm) && !scopes.isEmpty()) {
            issues.add(
                AutomationIssue.severe(
                    "plan [" +
                    planName +
                    "]: scopes are only supported on a GRAVITEE_AM provider; " +
                    "the gateway does not check them against [" +
                    provider.name() +
                    "]"
                )
            );
            return null;
        }
        // exhaustive over the provider variants
        return switch (provider) {
            // Only GraviteeAm keeps the plan scopes, with the provider name as the resource name.
            case McpIdentityProvider.GraviteeAm am -> new McpProxyPlanSecurity.OAuth2Am(
                new McpOAuth2AmPlanConfig(scopes),
                am.name()
            );
            // Generic and Auth0 plans take the provider's configuration object as it is, so plan
            // and provider carry the same settings.
            case McpIdentityProvider.Generic generic -> new McpProxyPlanSecurity.OAuth2Generic(
                generic.configuration()
            );
            case McpIdentityProvider.Auth0 auth0 -> new McpProxyPlanSecurity.OAuth2Auth0(auth0.configuration());
        };
    }

    // ---- proxy record (or preview) to spec ----

    /**
     * The parsed spec reported as state: an omitted lifecycle state shows as STARTED and no tool status is reported.
     */
    private ObjectNode preview(AimMcpProxySpec spec) {
        // Built only from the submitted spec; the upstream auth, identity providers and plans
        // still hold any declared secrets until toJson redacts them.
        var state = new AimMcpProxyState()
            .entityId(spec.getEntityId())
            .name(spec.getName())
            .description(spec.getDescription())
            .contextPath(spec.getContextPath())
            .mode(spec.getMode())
            .proxy(spec.getProxy())
            .studio(spec.getStudio())
            .state(spec.getState() == null ? AimMcpProxyLifecycleState.STARTED : spec.getState())
            .identityProviders(spec.getIdentityProviders())
            .flowExecution(spec.getFlowExecution())
            .flows(spec.getFlows())
            .plans(spec.getPlans())
            // tool status is only reported once the declaration is applied
            .tools(null);
        return toJson(state);
    }

    /**
     * Renders the stored declaration; mode and lifecycle state cross by constant name, so the wire
     * enums must accept the domain names.
     */
    private ObjectNode state(McpProxyDeclaredState declared) {
        McpProxyGammaRecord proxy = declared.proxy();
        // Both the studio block and the tool status list derive from declared.studio(), so a proxy
        // without a studio reports neither.
        var state = new AimMcpProxyState()
            .entityId(proxy.entityId())
            .name(proxy.name())
            .description(proxy.description())
            .contextPath(proxy.contextPath())
            .mode(AimMcpProxyMode.fromValue(proxy.mode().name()))
            .proxy(toWireProxy(proxy))
            .studio(declared.studio() == null ? null : toWireStudio(declared.studio()))
            .tools(declared.studio() == null ? null : toWireToolStatus(declared.studio()))
            .state(AimMcpProxyLifecycleState.fromValue(declared.state().name()))
            .flowExecution(McpProxyFlowWire.toWireExecution(declared.flows().flowExecution()))
            .flows(McpProxyFlowWire.toWireFlows(declared.flows().flows()));
        // Providers are added in stored order, and none carries a client secret because
        // toWireIdentityProvider leaves it out.
        declared.identityProviders().forEach(provider -> state.addIdentityProvidersItem(toWireIdentityProvider(provider)));
        // toWireSecurity throws for JWT, mTLS and Unsupported plan security, so this filter is
        // what keeps reading the state of a proxy with such a plan from failing.
        declared
            .plans()
            .stream()
            // JWT, mTLS and unsupported plans are not exposed by the automation API
            .filter(plan ->
                !(plan.security() instanceof McpProxyPlanSecurity.Jwt) &&
                !(plan.security() instanceof McpProxyPlanSecurity.Mtls) &&
                !(plan.security() instanceof McpProxyPlanSecurity.Unsupported)
            )
            .forEach(plan ->
                state.addPlansItem(
                    new AimMcpProxyPlan()
                        .name(plan.name())
                        .security(toWireSecurity(plan.security()))
                        .flows(McpProxyFlowWire.toWireFlows(declared.flowsOf(plan)))
                )
            );
        // toJson still runs redact over the result, although toWireAuth and toWireIdentityProvider
        // already leave secrets out.
        return toJson(state);
    }

    /**
     * Rebuilds the studio block in spec form, but with each tool's platform-set entityId filled
     * in.
     */
    private static AimMcpProxyStudio toWireStudio(McpProxyDeclaredState.StudioState studio) {
        var wire = new AimMcpProxyStudio().enableFGA(studio.enableFGA());
        studio
            .tools()
            .forEach(tool ->
                wire.addToolsItem(
                    new AimMcpProxyStudioTool()
                        .server(tool.serverRef())
                        .tool(tool.tool())
                        .alias(tool.alias())
                        .entityId(tool.entityId())
                )
            );
        // An entry with no stored auth is shown as NONE, which toUpstreamAuth maps back to null,
        // so resubmitting the state keeps the entry.
        studio
            .upstreamAuth()
            .forEach(auth ->
                wire.addUpstreamAuthItem(
                    new AimMcpProxyStudioUpstreamAuth()
                        .server(auth.serverRef())
                        .auth(auth.auth() == null ? new AimMcpProxyNoUpstreamAuth() : toWireAuth(auth.auth()))
                )
            );
        return wire;
    }

    /** Each studio tool with the auth policy reference derived from its {@code entityId}. */
    private static List<AimMcpProxyToolStatus> toWireToolStatus(McpProxyDeclaredState.StudioState studio) {
        // Each status repeats the tool fields and adds authPolicyRef; when McpEngineType finds
        // none for the entityId the member is null and so left out of the JSON.
        return studio
            .tools()
            .stream()
            .map(tool ->
                new AimMcpProxyToolStatus()
                    .server(tool.serverRef())
                    .tool(tool.tool())
                    .alias(tool.alias())
                    .entityId(tool.entityId())
                    .authPolicyRef(McpEngineType.authPolicyRef(tool.entityId()).orElse(null))
            )
            .toList();
    }

    private static @Nullable AimMcpProxyProxy toWireProxy(McpProxyGammaRecord proxy) {
        // without a server URL there is no proxy block to report
        if (proxy.serverUrl() == null) {
            return null;
        }
        // URI.create throws IllegalArgumentException if the stored URL is not a valid URI.
        return new AimMcpProxyProxy()
            .serverUrl(URI.create(proxy.serverUrl()))
            .upstreamAuth(toWireProxyAuth(proxy.upstreamAuth()));
    }

    /**
     * A null map gives no upstreamAuth member at all, unlike the NONE block returned when the map
     * holds no proxy auth.
     */
    private static @Nullable AimMcpProxyUpstreamAuth toWireProxyAuth(@Nullable Map<String, Object> connectorAuth) {
        if (connectorAuth == null) {
            return null;
        }
        // a connector map carrying no proxy upstream auth reports as no upstream auth
        if (McpUpstreamAuth.proxyUpstreamAuth(connectorAuth) == null) {
            return new AimMcpProxyNoUpstreamAuth();
        }
        // Otherwise the map is converted back to the domain auth and rendered without its secrets.
        return toWireAuth(McpUpstreamAuthConnectorMapper.fromConnectorMap(connectorAuth));
    }

    /** The wire upstream auth, without its secrets. */
    private static AimMcpProxyUpstreamAuth toWireAuth(McpUpstreamAuth auth) {
        // No default arm, so the switch must cover every McpUpstreamAuth variant; a new variant
        // fails compilation here until it is mapped.
        return switch (auth) {
            // API key keeps only its header name, bearer keeps nothing, basic keeps only the
            // username, and OAuth2 keeps all but the client secret.
            case McpUpstreamAuth.ApiKey apiKey -> new AimMcpProxyApiKeyUpstreamAuth().apiKeyHeader(
                apiKey.apiKeyHeader()
            );
            case McpUpstreamAuth.Bearer ignored -> new AimMcpProxyBearerUpstreamAuth();
            case McpUpstreamAuth.Basic basic -> new AimMcpProxyBasicUpstreamAuth().username(basic.username());
            case McpUpstreamAuth.ElicitationOAuth oauth -> new AimMcpProxyOAuth2UpstreamAuth()
                .authorizeUrl(oauth.authorizeUrl() != null ? URI.create(oauth.authorizeUrl()) : null)
                .tokenUrl(oauth.tokenUrl() != null ? URI.create(oauth.tokenUrl()) : null)
                .clientId(oauth.clientId())
                .scopes(oauth.scopes());
            case McpUpstreamAuth.Passthrough ignored -> new AimMcpProxyPassthroughUpstreamAuth();
        };
    }

    /**
     * Also exhaustive without a default; the generic provider's issuer URL is turned back into a
     * URI and its introspection method mapped by constant name, with null kept as null.
     */
    private static AimMcpProxyIdentityProvider toWireIdentityProvider(McpIdentityProvider provider) {
        return switch (provider) {
            case McpIdentityProvider.GraviteeAm am -> new AimMcpProxyGraviteeAmIdentityProvider().name(am.name());
            case McpIdentityProvider.Generic generic -> new AimMcpProxyGenericIdentityProvider()
                .name(generic.configuration().name())
                .issuerUrl(uri(generic.configuration().issuerUrl()))
                .introspectionEndpoint(generic.configuration().introspectionEndpoint())
                .introspectionEndpointMethod(
                    generic.configuration().introspectionEndpointMethod() == null
                        ? null
                        : AimMcpProxyGenericIdentityProvider.IntrospectionEndpointMethodEnum.fromValue(
                              generic.configuration().introspectionEndpointMethod().name()
                          )
                )
                .clientId(generic.configuration().clientId())
                // the client secret is never reported
                .userInfoEndpoint(generic.configuration().userInfoEndpoint());
            case McpIdentityProvider.Auth0 auth0 -> new AimMcpProxyAuth0IdentityProvider()
                .name(auth0.configuration().name())
                .domain(auth0.configuration().domain())
                .audience(auth0.configuration().audience());
        };
    }

    /**
     * The wire plan security; an OAuth2 plan names its provider. JWT, mTLS and unsupported plan security are not
     * exposed by the automation API.
     */
    private static AimMcpProxyPlanSecurity toWireSecurity(McpProxyPlanSecurity security) {
        return switch (security) {
            case McpProxyPlanSecurity.Keyless ignored -> new AimMcpProxyKeyLessPlanSecurity();
            // propagateApiKey is reported as true or left out, never false, matching how an
            // omitted value reads as false on the way in.
            case McpProxyPlanSecurity.ApiKey apiKey -> new AimMcpProxyApiKeyPlanSecurity()
                .source(AimMcpProxyApiKeyPlanSecurity.SourceEnum.fromValue(apiKey.configuration().source().name()))
                // the custom header is reported only when enabled
                .apiKeyHeader(
                    apiKey.configuration().enableCustomApiKeyHeader() ? apiKey.configuration().apiKeyHeader() : null
                )
                .propagateApiKey(apiKey.configuration().propagateApiKey() ? Boolean.TRUE : null);
            // A GraviteeAm plan names its provider by the stored resource name, which
            // toOAuth2Security set from the provider name.
            case McpProxyPlanSecurity.OAuth2Am am -> new AimMcpProxyOAuth2PlanSecurity()
                .provider(am.resourceName())
                // empty scopes are left out
                .scopes(
                    am.configuration().scopes() != null && !am.configuration().scopes().isEmpty()
                        ? am.configuration().scopes()
                        : null
                );
            // Generic and Auth0 plans report the configuration's name, the same key a spec binds
            // plans with.
            case McpProxyPlanSecurity.OAuth2Generic generic -> new AimMcpProxyOAuth2PlanSecurity().provider(
                generic.configuration().name()
            );
            case McpProxyPlanSecurity.OAuth2Auth0 auth0 -> new AimMcpProxyOAuth2PlanSecurity().provider(
                auth0.configuration().name()
            );
            // The general OAuth2 variant reports its oauth resource as the provider and its
            // required scopes, leaving out an empty or null list.
            case McpProxyPlanSecurity.OAuth2 oauth2 -> new AimMcpProxyOAuth2PlanSecurity()
                .provider(oauth2.configuration().oauthResource())
                .scopes(
                    oauth2.configuration().requiredScopes() != null && !oauth2.configuration().requiredScopes().isEmpty()
                        ? oauth2.configuration().requiredScopes()
                        : null
                );
            // Reaching these cases throws, so callers must keep such plans out of the state. state
            // filters JWT, mTLS and unsupported plans for this reason.
            case McpProxyPlanSecurity.Jwt ignored -> throw new IllegalStateException(
                "JWT plan security is not exposed by the automation API"
            );
            case McpProxyPlanSecurity.Mtls ignored -> throw new IllegalStateException(
                "mTLS plan security is not exposed by the automation API"
            );
            case McpProxyPlanSecurity.Unsupported unsupported -> throw new IllegalStateException(
                "Plan security '" + unsupported.policyLabel() + "' is not exposed by the automation API"
            );
        };
    }

    // ---- JSON and validation plumbing ----

    /** The submitted spec, echoed when it does not parse, without its secrets and studio tool entity ids. */
    private static ObjectNode echo(ObjectNode spec) {
        // deepCopy keeps the removals below off the caller's node.
        var copy = spec.deepCopy();
        // the studio tool's entityId is set by the platform, so it is not echoed back from the spec
        if (copy.path(STUDIO).path(TOOLS) instanceof ArrayNode tools) {
            tools.forEach(tool -> {
                // Elements that are not objects are left as they are.
                if (tool instanceof ObjectNode toolNode) {
                    toolNode.remove(ENTITY_ID);
                }
            });
        }
        return redact(copy);
    }

    private ObjectNode toJson(AimMcpProxyState state) {
        // valueToTree uses the configured mapper, so null members are already absent before redact
        // runs.
        return redact(json.valueToTree(state));
    }

    /** Removes the secret fields from the upstream auth, identity provider and plan security blocks. */
    private static ObjectNode redact(ObjectNode node) {
        // Only object blocks are touched; a proxy.upstreamAuth holding apiKeyHeader and apiKey
        // loses apiKey and keeps the header.
        if (node.path(PROXY).path(UPSTREAM_AUTH) instanceof ObjectNode proxyAuth) {
            SECRET_FIELDS.forEach(proxyAuth::remove);
        }
        // a top-level upstreamAuth block
        if (node.path(UPSTREAM_AUTH) instanceof ObjectNode rootAuth) {
            SECRET_FIELDS.forEach(rootAuth::remove);
        }
        // Studio upstream auth is a list, so each entry's auth object is cleaned.
        if (node.path(STUDIO).path(UPSTREAM_AUTH) instanceof ArrayNode entries) {
            for (JsonNode entry : entries) {
                if (entry.path(AUTH) instanceof ObjectNode entryAuth) {
                    SECRET_FIELDS.forEach(entryAuth::remove);
                }
            }
        }
        // Identity providers are cleaned at the entry level, which drops clientSecret from generic
        // providers.
        if (node.path(IDENTITY_PROVIDERS) instanceof ArrayNode providers) {
            for (JsonNode provider : providers) {
                if (provider instanceof ObjectNode object) {
                    SECRET_FIELDS.forEach(object::remove);
                }
            }
        }
        // Only names in SECRET_FIELDS are removed, and only at these listed depths; deeper members
        // are not searched.
        if (node.path(PLANS) instanceof ArrayNode plans) {
            for (JsonNode plan : plans) {
                if (plan.path(SECURITY) instanceof ObjectNode security) {
                    SECRET_FIELDS.forEach(security::remove);
                }
            }
        }
        return node;
    }

    /**
     * Keeps order; a severe issue stays severe and every other issue becomes a warning.
     */
    private static List<AutomationIssue> toIssues(List<ValidationIssue> issues) {
        var mapped = new ArrayList<AutomationIssue>(issues.size());
        for (ValidationIssue issue : issues) {
            mapped.add(issue.isSevere() ? AutomationIssue.severe(issue.message()) : AutomationIssue.warning(issue.message()));
        }
        return mapped;
    }

    /**
     * Blank counts as absent, so "" and " " both give false.
     */
    private static boolean hasText(@Nullable String value) {
        return value != null && !value.isBlank();
    }

    /**
     * text and uri convert between URI and String for the domain and wire models, passing null
     * through.
     */
    private static @Nullable String text(@Nullable URI value) {
        return value != null ? value.toString() : null;
    }

    private static @Nullable URI uri(@Nullable String value) {
        return value != null ? URI.create(value) : null;
    }

    /**
     * Returns the list itself when present, else an immutable empty list, so callers must not add
     * to the result.
     */
    private static <T> List<T> nullSafe(@Nullable List<T> values) {
        return values != null ? values : List.of();
    }
}
