/*
 * Turns an exported MCP gateway API document into an import envelope. `read` parses the root and
 * checks the `api` object, its type and its name. It then picks PROXY or STUDIO mode and reads the
 * plans, version, description, context path, null-byte flag and CORS that both modes share.
 * Finally it builds either an `ImportMcpProxyCommand` or an `ImportMcpStudioCommand`, wrapped in
 * the matching `McpProxyImportEnvelope`. Proxy mode takes its server URL, credential and endpoint
 * versions from the first `mcp-proxy` endpoint configuration. Studio mode validates
 * `gamma.specification` and `gamma.sourceUpstreamAuth` and hands them, with the environment id, to
 * the catalog resolver. Problems in the file are reported as `InvalidImportEnvelopeException` with
 * a code and a message naming the offending field.
 */
package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.ImportMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.ImportMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportEnvelope;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.model.export.McpProxyExport;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpImportCatalogResolverPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyImportReaderPort;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * The MCP proxy import: the {@code MCP_PROXY} gateway API is read either as a
 * {@link McpProxyMode#PROXY} pass-through or as a {@link McpProxyMode#STUDIO}, whose slug-referenced
 * specification is resolved against the catalogs by {@link McpImportCatalogResolverPort}.
 * The {@code cors} and {@code rejectNullByte} settings are carried only when the source defines them.
 *
 * Plans are read from the file's {@code plans}: keyless, apiKey and oauth2 plans are supported; an
 * oauth2 plan references the {@code gravitee-am} resource or an {@code oauth2} / {@code oauth2-auth0}
 * resource the file declares.
 */
@Component
@RequiredArgsConstructor
public class McpProxyEnvelopeReader implements McpProxyImportReaderPort {

    /** The API type of an MCP proxy / studio. */
    static final String MCP_PROXY_API_TYPE = "MCP_PROXY";
    /** The connector type of an MCP proxy entrypoint and endpoint. */
    static final String MCP_PROXY_CONNECTOR_TYPE = "mcp-proxy";
    /** The entrypoint carrying an MCP studio: a Gamma composition of catalog references. */
    static final String MCP_STUDIO_ENTRYPOINT_TYPE = "mcp-studio";
    /** The resource a Gravitee AM oauth2 plan points at. */
    static final String GRAVITEE_AM_RESOURCE_NAME = "gravitee-am";
    /** The name of an Auth0 resource. */
    static final String AUTH0_RESOURCE_NAME = "auth0-provider";
    /**
     * Fallback passed to `apiVersionOrDefault` for the api's version.
     */
    private static final String DEFAULT_VERSION = "1.0";
    /** The standard OAuth2 scopes dropped from a gravitee-am plan's required scopes on import. */
    private static final List<String> MCP_STANDARD_SCOPES = List.of("openid", "profile", "email", "offline_access");

    /**
     * Consulted only on the STUDIO path to turn slug references into a resolved specification and
     * upstream credentials. It is a final field without an initializer, so the Lombok constructor
     * injects it.
     */
    private final McpImportCatalogResolverPort catalogResolver;
    /**
     * Unknown properties are ignored, so export records with extra fields still convert. This
     * mapper reads the studio specification, the source credentials, apiKey plan configuration and
     * the proxy endpoint's `upstreamAuth`.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * The checks run in a fixed order: the api object, its type, its name, the mode, then the
     * plans. So a file that is both the wrong type and planless is reported for its type. The
     * null-byte flag is read before CORS because CORS copies it.
     */
    @Override
    public McpProxyImportEnvelope read(String json, PlanRecovery planRecovery, String environmentId) {
        JsonNode root = ClassicExportNodes.parseRoot(json, "MCP proxy");
        // `path` never returns null. A missing `api` yields a missing node, which fails `isObject`
        // just like a scalar or array value would.
        JsonNode api = root.path("api");
        if (!api.isObject()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The file carries no 'api' definition.");
        }

        // A missing type gives null here, so the message reads "api.type is 'null'". A type of
        // "PROXY" gives "api.type is 'PROXY', expected 'MCP_PROXY'."
        String apiType = ClassicExportNodes.text(api, "type");
        if (!MCP_PROXY_API_TYPE.equals(apiType)) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "api.type is '" + apiType + "', expected '" + MCP_PROXY_API_TYPE + "'.");
        }

        // Blank names such as "   " are rejected the same way as an absent name.
        String name = ClassicExportNodes.text(api, "name");
        if (name == null || name.isBlank()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION, "The api declares no name.");
        }

        // A file without a `gamma` block still yields a (missing) node, so the mode,
        // protocol-version and specification lookups can query it without null checks.
        JsonNode gamma = root.path("gamma");
        McpProxyMode mode = mode(gamma, api);
        // Plans are read before the mode branch, so both kinds follow the same plan rules. With
        // `PlanRecovery.IGNORED` the list is empty.
        List<ImportMcpProxyCommand.Plan> plans = readPlans(root, api, planRecovery);
        String apiVersion = ClassicExportNodes.apiVersionOrDefault(api, DEFAULT_VERSION);
        String description = ClassicExportNodes.text(api, "description");
        String contextPath = ClassicExportNodes.contextPathWithoutVirtualHost(api, "MCP proxy");
        // Null when no listener has a `requestValidation` object. It is passed on as is, and CORS
        // receives the same value.
        Boolean rejectNullByte = rejectNullByte(api);
        CorsConfiguration cors = cors(api, rejectNullByte);
        // The switch expression over the enum has no default, so a new `McpProxyMode` constant
        // will not compile until it gets its own case.
        return switch (mode) {
            case PROXY -> {
                // Fails when no `mcp-proxy` endpoint exists or the first one has no target.
                Connection connection = connection(api);
                // The credential type is checked before the command is built. A proxy with no
                // `upstreamAuth` passes this check.
                requireSupportedProxyUpstreamAuth(connection.upstreamAuth());
                // Endpoint versions come from the same endpoint configuration that supplied the
                // target, falling back to the `gamma` block.
                Set<McpProtocolVersion> endpointVersions = proxyEndpointVersions(connection.configuration(), gamma);
                yield new McpProxyImportEnvelope.Proxy(new ImportMcpProxyCommand(
                    name, apiVersion, description, contextPath, connection.serverUrl(),
                    proxyEntrypointVersions(api), endpointVersions,
                    McpUpstreamAuth.proxyUpstreamAuth(connection.upstreamAuth()),
                    plans, ClassicExportNodes.tags(api), cors,
                    rejectNullByte));
            }
            // Arguments are evaluated left to right, so a broken specification is reported before
            // broken credentials, and both are validated before the resolver is called.
            case STUDIO -> {
                McpImportCatalogResolverPort.Resolved resolved = catalogResolver.resolve(
                    specification(gamma), sourceUpstreamAuth(gamma), environmentId);
                // The studio's protocol versions come from its `mcp-studio` entrypoint. The FGA
                // flag comes from the api's flows.
                yield new McpProxyImportEnvelope.Studio(new ImportMcpStudioCommand(
                    name, apiVersion, description, contextPath, supportedProtocolVersions(gamma, api), resolved.specification(),
                    resolved.upstreamAuth(), plans, fgaEnabled(api), cors,
                    rejectNullByte));
            }
        };
    }

    /** Builds CORS only when the file defined the block. */
    private static @Nullable CorsConfiguration cors(JsonNode api, @Nullable Boolean rejectNullByte) {
        // The first listener carrying a `cors` object wins, and later listeners are not looked at.
        for (JsonNode listener : api.path("listeners")) {
            JsonNode cors = listener.path("cors");
            if (cors.isObject()) {
                // Absent fields default to false, empty lists and a `maxAge` of -1.
                // `Boolean.TRUE.equals` turns a null null-byte flag into false.
                return new CorsConfiguration(
                    cors.path("enabled").asBoolean(false),
                    textList(cors.path("allowOrigin")),
                    textList(cors.path("allowMethods")),
                    textList(cors.path("allowHeaders")),
                    textList(cors.path("exposeHeaders")),
                    cors.path("allowCredentials").asBoolean(false),
                    cors.path("runPolicies").asBoolean(false),
                    cors.path("maxAge").asInt(-1),
                    cors.path("allowPrivateNetwork").asBoolean(false),
                    Boolean.TRUE.equals(rejectNullByte));
            }
        }
        // Null rather than a disabled configuration, so "no CORS block" stays distinguishable from
        // "CORS switched off".
        return null;
    }

    /** {@code requestValidation.rejectNullByte}, only when the classic file defined the block. */
    private static @Nullable Boolean rejectNullByte(JsonNode api) {
        // Only the first listener with a `requestValidation` object counts. If that object lacks
        // `rejectNullByte`, the result is false rather than null.
        for (JsonNode listener : api.path("listeners")) {
            JsonNode requestValidation = listener.path("requestValidation");
            if (requestValidation.isObject()) {
                return requestValidation.path("rejectNullByte").asBoolean(false);
            }
        }
        return null;
    }

    /** The string values of an optional JSON array, empty when absent or not an array. */
    private static List<String> textList(JsonNode node) {
        // A missing node or a scalar yields an immutable empty list. Otherwise a new mutable list
        // is returned.
        if (!node.isArray()) {
            return List.of();
        }
        ArrayList<String> values = new ArrayList<>();
        // Non-text elements are skipped silently: `["GET", 5, null]` yields `["GET"]`.
        node.forEach(v -> {
            if (v.isTextual()) {
                values.add(v.asText());
            }
        });
        return values;
    }

    /**
     * Which deployable kind the file is. The explicit {@code gamma.mode} wins; without it a file
     * with an {@code mcp-studio} entrypoint is rejected, and anything else is a proxy.
     */
    private static McpProxyMode mode(JsonNode gamma, JsonNode api) {
        // An explicit mode takes precedence over any entrypoint inspection.
        String declared = ClassicExportNodes.text(gamma, "mode");
        if (declared != null) {
            try {
                // Case-insensitive, so "studio" becomes STUDIO. `Locale.ROOT` keeps the
                // upper-casing independent of the default locale.
                return McpProxyMode.valueOf(declared.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new InvalidImportEnvelopeException(
                    InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                    "gamma.mode is '" + declared + "', expected PROXY or STUDIO.");
            }
        }
        // Reached whenever `gamma.mode` is absent, whether or not a `gamma` block exists.
        if (hasEntrypoint(api, MCP_STUDIO_ENTRYPOINT_TYPE)) {
            // a studio cannot be rebuilt without the catalog references of its gamma block
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The file describes an MCP studio but carries no 'gamma' block: the catalog references "
                    + "it was built from are missing. Export it again from the Gamma console, or import it "
                    + "into the classic console.");
        }
        // No declared mode and no studio entrypoint: the file is treated as a pass-through proxy.
        return McpProxyMode.PROXY;
    }

    /**
     * Scans every entrypoint of every listener and matches the type exactly, case included.
     */
    private static boolean hasEntrypoint(JsonNode api, String type) {
        for (JsonNode listener : api.path("listeners")) {
            for (JsonNode entrypoint : listener.path("entrypoints")) {
                if (type.equals(ClassicExportNodes.text(entrypoint, "type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The versions the studio declares: the {@code mcp-studio} entrypoint's
     * {@code supportedProtocolVersions} wins, then the {@code gamma.protocolVersion} marker, and
     * only a file with neither gets the default versions.
     */
    private static Set<McpProtocolVersion> supportedProtocolVersions(JsonNode gamma, JsonNode api) {
        // Reads the first `mcp-studio` entrypoint configuration found by the helper. A non-array
        // or empty array falls through to the gamma marker.
        JsonNode versions = ClassicExportNodes.entrypointConfiguration(api, MCP_STUDIO_ENTRYPOINT_TYPE)
            .path("supportedProtocolVersions");
        if (versions.isArray() && !versions.isEmpty()) {
            LinkedHashSet<McpProtocolVersion> set = new LinkedHashSet<>();
            // Unlike `versions`, elements are not filtered. Each element's `asText` goes straight
            // to `McpProtocolVersion.of`, blanks and non-strings included.
            versions.forEach(version -> set.add(McpProtocolVersion.of(version.asText())));
            // The `LinkedHashSet` collapses duplicates. `Set.copyOf` then makes the result
            // immutable, though it does not keep insertion order.
            return Set.copyOf(set);
        }
        // A single `gamma.protocolVersion` gives a one-element set.
        String declared = ClassicExportNodes.text(gamma, "protocolVersion");
        if (declared != null && !declared.isBlank()) {
            return Set.of(McpProtocolVersion.of(declared));
        }
        return CreateMcpStudioCommand.DEFAULT_SUPPORTED_PROTOCOL_VERSIONS;
    }

    /**
     * Priority: the endpoint's `supportedProtocolVersions` list, then its `protocolVersion`, then
     * `gamma.protocolVersion`, then whatever `orDefault` gives for an empty set. For example, an
     * endpoint with neither field plus gamma `protocolVersion` "X" yields `{X}`.
     */
    private static Set<McpProtocolVersion> proxyEndpointVersions(JsonNode endpoint, JsonNode gamma) {
        Set<McpProtocolVersion> versions = versions(endpoint.path("supportedProtocolVersions"));
        if (!versions.isEmpty()) {
            return versions;
        }
        String protocolVersion = ClassicExportNodes.nonBlankText(endpoint, "protocolVersion");
        if (protocolVersion == null) {
            protocolVersion = ClassicExportNodes.nonBlankText(gamma, "protocolVersion");
        }
        // `orDefault` receives an empty set only when none of the three sources supplied a
        // version.
        return McpProtocolVersionPolicy.orDefault(
            protocolVersion == null ? Set.of() : Set.of(McpProtocolVersion.of(protocolVersion)));
    }

    /**
     * Entrypoint versions have no gamma fallback. Only the `mcp-proxy` entrypoint's list feeds
     * `orDefault`.
     */
    private static Set<McpProtocolVersion> proxyEntrypointVersions(JsonNode api) {
        return McpProtocolVersionPolicy.orDefault(
            versions(ClassicExportNodes.entrypointConfiguration(api, MCP_PROXY_CONNECTOR_TYPE)
                .path("supportedProtocolVersions")));
    }

    /**
     * Shared by the endpoint and entrypoint readers. A non-array gives an empty set, and non-text
     * or blank elements are skipped: `["A", "", 3]` yields `{A}`.
     */
    private static Set<McpProtocolVersion> versions(JsonNode array) {
        if (!array.isArray()) {
            return Set.of();
        }
        LinkedHashSet<McpProtocolVersion> set = new LinkedHashSet<>();
        array.forEach(version -> {
            if (version.isTextual() && !version.asText().isBlank()) {
                set.add(McpProtocolVersion.of(version.asText()));
            }
        });
        // Duplicates are removed and the returned set is immutable.
        return Set.copyOf(set);
    }

    /** The upstream target - and the upstream credential - from the first {@code mcp-proxy} endpoint. */
    private Connection connection(JsonNode api) {
        // Any further `mcp-proxy` endpoint configurations are ignored.
        List<JsonNode> configurations = ClassicExportNodes.endpointConfigurations(api, MCP_PROXY_CONNECTOR_TYPE);
        if (configurations.isEmpty()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The api declares no '" + MCP_PROXY_CONNECTOR_TYPE + "' endpoint to read the server target from.");
        }
        JsonNode configuration = configurations.get(0);
        // The target becomes the command's server URL.
        String target = ClassicExportNodes.text(configuration, "target");
        if (target == null || target.isBlank()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The '" + MCP_PROXY_CONNECTOR_TYPE + "' endpoint declares no target.");
        }
        // The whole configuration node is kept so endpoint protocol versions are read from the
        // same endpoint as the target.
        return new Connection(target,
            ClassicExportNodes.upstreamAuth(mapper, configuration.path("upstreamAuth")), configuration);
    }

    /** The slug-referenced composition of a STUDIO, read off {@code gamma.specification}. */
    private McpProxyExport.Specification specification(JsonNode gamma) {
        // Absent, null or non-object values are all rejected here.
        JsonNode source = gamma.path("specification");
        if (!source.isObject()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The studio's 'gamma.specification' is missing.");
        }
        McpProxyExport.Specification specification;
        try {
            // Unknown properties are tolerated, but a shape mismatch such as a string where a list
            // is expected surfaces as `JsonProcessingException`.
            specification = mapper.treeToValue(source, McpProxyExport.Specification.class);
        } catch (JsonProcessingException e) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The studio's 'gamma.specification' could not be read.", e);
        }
        // every item of every section must carry a kind, a slug and a complete source
        return new McpProxyExport.Specification(
            itemRefs(specification.tools(), "tools"),
            itemRefs(specification.prompts(), "prompts"),
            itemRefs(specification.resources(), "resources"));
    }

    /**
     * A section absent from the JSON arrives as null and becomes an empty list. When validation
     * passes, the same list instance is returned.
     */
    private static List<McpProxyExport.ItemRef> itemRefs(@Nullable List<McpProxyExport.ItemRef> items, String section) {
        if (items == null) {
            return List.of();
        }
        // Stops at the first bad item and reports its index. For example, a third tool without a
        // slug is reported as `gamma.specification.tools[2]`.
        for (int i = 0; i < items.size(); i++) {
            McpProxyExport.ItemRef item = items.get(i);
            if (item == null
                || isBlank(item.kind()) || isBlank(item.slug()) || !isComplete(item.source())) {
                throw new InvalidImportEnvelopeException(
                    InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                    "The studio's 'gamma.specification." + section + "[" + i + "]' needs a kind, a slug "
                        + "and a source with a sourceKind and a name.");
            }
        }
        return items;
    }

    /** The upstream credentials carried besides the specification; empty when absent. */
    private List<McpProxyExport.SourceUpstreamAuth> sourceUpstreamAuth(JsonNode gamma) {
        // Both a missing field and an explicit JSON null mean "no credentials".
        JsonNode source = gamma.path("sourceUpstreamAuth");
        if (source.isMissingNode() || source.isNull()) {
            return List.of();
        }
        List<McpProxyExport.SourceUpstreamAuth> entries;
        try {
            // `convertValue` reports conversion failures as `IllegalArgumentException`, which is
            // rewrapped with the field name.
            entries = mapper.convertValue(source,
                new TypeReference<List<McpProxyExport.SourceUpstreamAuth>>() {});
        } catch (IllegalArgumentException e) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The studio's 'gamma.sourceUpstreamAuth' could not be read.", e);
        }
        // Each entry must first name a complete source and carry a credential, and only then is
        // that credential's content checked.
        for (int i = 0; i < entries.size(); i++) {
            McpProxyExport.SourceUpstreamAuth entry = entries.get(i);
            if (entry == null || !isComplete(entry.source()) || entry.upstreamAuth() == null) {
                throw new InvalidImportEnvelopeException(
                    InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                    "The studio's 'gamma.sourceUpstreamAuth[" + i + "]' needs a source with a sourceKind "
                        + "and a name, and an upstreamAuth.");
            }
            // The index is passed so the message points at the failing entry.
            requireReadableUpstreamAuth(entry.upstreamAuth(), i);
        }
        return entries;
    }

    /**
     * A null map means the endpoint declares no credential, which is allowed.
     */
    private static void requireSupportedProxyUpstreamAuth(@Nullable Map<String, Object> upstreamAuth) {
        if (upstreamAuth == null) {
            return;
        }
        try {
            McpUpstreamAuth.requireSupportedType(upstreamAuth);
        } catch (InvalidMcpProxyRequestException e) {
            // The domain exception's message is embedded, so the import error still states which
            // credential type was rejected.
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The proxy's endpoint " + e.getMessage() + ".", e);
        }
    }

    /**
     * The conversion result is discarded: the call serves purely as a check, and any
     * `RuntimeException` it raises is turned into an import error for entry `index`.
     */
    private static void requireReadableUpstreamAuth(Map<String, Object> upstreamAuth, int index) {
        try {
            McpUpstreamAuthConnectorMapper.fromConnectorMap(upstreamAuth);
        } catch (RuntimeException e) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The studio's 'gamma.sourceUpstreamAuth[" + index + "].upstreamAuth' "
                    + "is not a supported upstream credential.", e);
        }
    }

    /**
     * A source needs both a non-blank `sourceKind` and a non-blank name.
     */
    private static boolean isComplete(McpProxyExport.@Nullable SourceRef source) {
        return source != null && !isBlank(source.sourceKind()) && !isBlank(source.name());
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }

    /** Whether the flow pipes its calls through an {@code authz-pep} request step: fga. */
    private static boolean fgaEnabled(JsonNode api) {
        // True as soon as any request step of any flow names the `authz-pep` policy. No flows, or
        // only response steps, gives false.
        for (JsonNode flow : api.path("flows")) {
            for (JsonNode step : flow.path("request")) {
                if ("authz-pep".equals(ClassicExportNodes.text(step, "policy"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads plans from the file's top-level plans block. */
    private List<ImportMcpProxyCommand.Plan> readPlans(JsonNode root, JsonNode api, PlanRecovery planRecovery) {
        // `IGNORED` skips plans even when the file carries them.
        if (planRecovery == PlanRecovery.IGNORED) {
            return List.of();
        }
        JsonNode plans = root.path("plans");
        // In any other recovery mode a missing, non-array or empty `plans` value is rejected.
        if (!plans.isArray() || plans.isEmpty()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The file carries no plans; export it again without excluding them.");
        }
        ArrayList<ImportMcpProxyCommand.Plan> result = new ArrayList<>();
        // Plans keep the file's order. Each one needs a recognised security type and validation
        // mode, and `commentRequired` defaults to false.
        for (JsonNode plan : plans) {
            result.add(new ImportMcpProxyCommand.Plan(
                ClassicExportNodes.planName(plan),
                planSecurity(plan.path("security"), api),
                planValidation(ClassicExportNodes.text(plan, "validation")),
                plan.path("commentRequired").asBoolean(false)));
        }
        return result;
    }

    private McpProxyPlanSecurity planSecurity(JsonNode security, JsonNode api) {
        // A null type maps to "", which falls to the default case, so the message then quotes
        // 'null'.
        String type = ClassicExportNodes.text(security, "type");
        JsonNode configuration = ClassicExportNodes.asObject(security.path("configuration"));
        // Normalising case and dashes lets "key-less", "keyless" and "Key_Less" all map to
        // Keyless, and "api-key" to API_KEY.
        return switch (type == null ? "" : type.toUpperCase(Locale.ROOT).replace('-', '_')) {
            case "KEYLESS", "KEY_LESS" -> new McpProxyPlanSecurity.Keyless();
            case "API_KEY", "APIKEY" -> new McpProxyPlanSecurity.ApiKey(ClassicExportNodes.configurationAs(
                mapper, configuration, McpApiKeyConfiguration.class, type));
            case "OAUTH2" -> oauth2Plan(configuration, api);
            default -> throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "A plan declares the security type '" + type + "', which an MCP proxy does not support.");
        };
    }

    /**
     * An OAUTH2 plan is a reference onto a resource: the gravitee-am resource becomes an OAuth2Am
     * plan, a declared {@code oauth2-auth0} resource an OAuth2Auth0 plan and a declared
     * {@code oauth2} resource an OAuth2Generic plan.
     */
    private McpProxyPlanSecurity oauth2Plan(JsonNode configuration, JsonNode api) {
        // The name is looked up either as the built-in gravitee-am resource or among the api's
        // declared resources.
        String resourceName = ClassicExportNodes.text(configuration, "oauthResource");
        if (resourceName == null || resourceName.isBlank()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "An OAUTH2 plan names no 'oauthResource'.");
        }
        // gravitee-am is matched by name alone and never looked up in the api's `resources`.
        if (GRAVITEE_AM_RESOURCE_NAME.equals(resourceName)) {
            // only the scopes beyond the standard MCP ones are kept
            ArrayList<String> requiredScopes = new ArrayList<>();
            // The comparison is case-sensitive. For example, `["openid", "read:tools"]` keeps only
            // `["read:tools"]`, and a missing array gives an empty list.
            for (JsonNode scope : configuration.path("requiredScopes")) {
                if (!MCP_STANDARD_SCOPES.contains(scope.asText())) {
                    requiredScopes.add(scope.asText());
                }
            }
            return new McpProxyPlanSecurity.OAuth2Am(new McpOAuth2AmPlanConfig(requiredScopes));
        }
        // Throws when no declared resource carries this name.
        JsonNode resource = declaredResource(api, resourceName);
        String resourceType = ClassicExportNodes.text(resource, "type");
        JsonNode resourceConfig = ClassicExportNodes.asObject(resource.path("configuration"));
        // Catches the `IllegalArgumentException` thrown by `introspectionMethod`, and any the
        // config constructors throw, reporting them as an incomplete resource.
        try {
            if ("oauth2-auth0".equals(resourceType)) {
                return new McpProxyPlanSecurity.OAuth2Auth0(new McpOAuth2Auth0Config(
                    resourceName,
                    ClassicExportNodes.text(resourceConfig, "domain"),
                    ClassicExportNodes.text(resourceConfig, "audience")));
            }
            if ("oauth2".equals(resourceType)) {
                return new McpProxyPlanSecurity.OAuth2Generic(new McpOAuth2GenericPlanConfig(
                    resourceName,
                    ClassicExportNodes.text(resourceConfig, "authorizationServerUrl"),
                    ClassicExportNodes.text(resourceConfig, "introspectionEndpoint"),
                    introspectionMethod(ClassicExportNodes.text(resourceConfig, "introspectionEndpointMethod")),
                    ClassicExportNodes.text(resourceConfig, "clientId"),
                    ClassicExportNodes.text(resourceConfig, "clientSecret"),
                    ClassicExportNodes.text(resourceConfig, "userInfoEndpoint"),
                    List.of()));
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The resource '" + resourceName + "' is incomplete: " + e.getMessage(), e);
        }
        // Reached when the declared resource's type is neither `oauth2` nor `oauth2-auth0`,
        // including when it has no type.
        throw new InvalidImportEnvelopeException(
            InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
            "The resource '" + resourceName + "' is of type '" + resourceType
                + "'; an OAUTH2 plan needs an 'oauth2' or 'oauth2-auth0' resource.");
    }

    private static JsonNode declaredResource(JsonNode api, String resourceName) {
        // The first resource with a matching name wins. The comparison is exact.
        for (JsonNode resource : api.path("resources")) {
            if (resourceName.equals(ClassicExportNodes.text(resource, "name"))) {
                return resource;
            }
        }
        throw new InvalidImportEnvelopeException(
            InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
            "An OAUTH2 plan names the resource '" + resourceName + "', which the file does not declare.");
    }

    /**
     * Throws `IllegalArgumentException` rather than the import exception so `oauth2Plan` can wrap
     * it with the resource name.
     */
    private static McpOAuth2GenericPlanConfig.IntrospectionMethod introspectionMethod(@Nullable String value) {
        if (value == null) {
            throw new IllegalArgumentException(
                "an OAuth2 resource requires an 'introspectionEndpointMethod'.");
        }
        // Lower-case input is accepted because the text is upper-cased first. A value matching no
        // constant makes `valueOf` throw, which is also wrapped by `oauth2Plan`.
        return McpOAuth2GenericPlanConfig.IntrospectionMethod.valueOf(value.toUpperCase(Locale.ROOT));
    }

    /**
     * A missing validation mode is rejected rather than defaulted.
     */
    private static PlanValidation planValidation(@Nullable String value) {
        if (value == null) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "A plan declares no validation mode.");
        }
        // Case-insensitive, so "auto" gives AUTO.
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "AUTO" -> PlanValidation.AUTO;
            case "MANUAL" -> PlanValidation.MANUAL;
            default -> throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "Unknown plan validation mode '" + value + "'.");
        };
    }

    /**
     * Carries the target, the optional credential map and the raw endpoint node from `connection`
     * to the PROXY branch.
     */
    private record Connection(String serverUrl, @Nullable Map<String, Object> upstreamAuth, JsonNode configuration) {}
}
