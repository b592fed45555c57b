/*
 * Turns an exported LLM proxy JSON document into an ImportLlmProxyCommand. The read method parses
 * the root and checks that the api node is an object of type LLM_PROXY. It then builds, in order,
 * the providers, the entrypoint flags and the plans. Providers come from the gamma block when it
 * is an object: the block is bound onto LlmProxyExport and each provider is converted by its kind.
 * Otherwise one inline provider is built per llm-proxy endpoint of api.endpointGroups, reusing the
 * same mapper to bind endpoint sub-nodes. Plans come from the root plans array, unless recovery is
 * IGNORED, and each rejected shape surfaces as an InvalidImportEnvelopeException carrying a code.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderExportDomainService;
import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.ImportLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.OAuthConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmImportCatalogResolverPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Import reader for an exported LLM proxy: the {@code api} node is a standard LLM_PROXY
 * definition, read through {@link ClassicExportNodes}; when the file also carries a
 * {@code gamma} block, the providers are read from it. Without the block, the providers are
 * derived from the {@code llm-proxy} connector endpoints of the definition.
 */
@RequiredArgsConstructor
@Component
public class LlmProxyEnvelopeReader implements LlmProxyImportReaderPort {

    /**
     * Used only by classicGovernance, for the one info message written when an endpoint states no
     * prefix policy.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyEnvelopeReader.class);

    /**
     * Compared case-insensitively with each classic endpoint's type, so "LLM-PROXY" also passes.
     */
    private static final String LLM_PROXY_CONNECTOR_TYPE = "llm-proxy";
    /**
     * Compared exactly, so an api.type of "llm_proxy" is rejected.
     */
    private static final String LLM_PROXY_API_TYPE = "LLM_PROXY";
    /**
     * Fallback handed to apiVersionOrDefault when the api node states no usable version.
     */
    private static final String DEFAULT_VERSION = "1.0";

    /**
     * The block reader: the mixin on {@link LlmProxyExport.Provider} resolves the kind of each
     * provider; unknown properties are ignored.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .addMixIn(LlmProxyExport.Provider.class, LlmProxyExportProviderMixin.class)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Turns catalog providers of the gamma block into LlmProvider values for the import
     * environment.
     */
    private final LlmImportCatalogResolverPort catalogResolver;
    /**
     * Maps a managed provider's exported reference onto an id valid for the target environment and
     * link scope.
     */
    private final ManagedLlmProviderExportDomainService managedExport;

    /**
     * The api checks run before anything else, so a file of another API type fails with the type
     * message before providers or plans are looked at. Plans are read last, so a file can fail on
     * its providers before its missing plans are reported.
     */
    @Override
    public CreateLlmProxyCommand read(String envelopeJson, String environmentId, ProviderLinkScope linkScope,
                                      PlanRecovery planRecovery) {
        JsonNode root = ClassicExportNodes.parseRoot(envelopeJson, "LLM proxy");
        JsonNode apiNode = root.path("api");
        // path never returns null; absent, JSON null and non-object api values all fail this
        // isObject check alike.
        if (!apiNode.isObject()) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The file carries no 'api' node — re-export the proxy from Gravitee instead of hand-assembling the file.");
        }
        String apiType = ClassicExportNodes.text(apiNode, "type");
        // Calling equals on the constant means a null apiType ends in this rejection rather than a
        // NullPointerException.
        if (!LLM_PROXY_API_TYPE.equals(apiType)) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "The file is not an LLM proxy export: api.type is '" + apiType + "', expected '"
                    + LLM_PROXY_API_TYPE + "'.");
        }
        List<LlmProvider> providers = readProviders(root, apiNode, environmentId, linkScope);
        var entrypointConfig = new LlmEntrypointConfig(
            ClassicExportNodes.contextPath(apiNode),
            entrypointFlag(apiNode, "enforceUsage"),
            entrypointFlag(apiNode, "injectTokenHeaders")
        );
        // The type is fixed to UNIVERSAL whatever the file says; name and description go through
        // as read.
        return new ImportLlmProxyCommand(
            ClassicExportNodes.text(apiNode, "name"),
            ClassicExportNodes.apiVersionOrDefault(apiNode, DEFAULT_VERSION),
            ClassicExportNodes.text(apiNode, "description"),
            LlmType.UNIVERSAL,
            providers,
            entrypointConfig,
            readPlans(root, planRecovery),
            ClassicExportNodes.tags(apiNode)
        );
    }

    private List<LlmProvider> readProviders(JsonNode root, JsonNode apiNode, String environmentId,
                                            ProviderLinkScope linkScope) {
        // Only an object-valued gamma block selects the envelope path; an absent block, or one
        // holding a string or array, silently falls back to the classic endpoints.
        JsonNode gammaNode = root.path("gamma");
        if (!gammaNode.isObject()) {
            return classicProviders(apiNode);
        }
        LlmProxyExport export;
        try {
            // Both exception types map to NOT_AN_ENVELOPE; the mixin picks the provider subtype,
            // so an unknown kind fails here, not in toProvider.
            export = mapper.treeToValue(gammaNode, LlmProxyExport.class);
        } catch (JsonProcessingException | IllegalArgumentException cause) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.NOT_AN_ENVELOPE,
                "The 'gamma' block is not a valid LLM proxy export envelope "
                    + "(malformed providers or unknown provider kind).", cause);
        }
        // A block without a providers field (unknown properties are ignored, so it simply binds
        // empty) and an explicit empty list are both rejected.
        if (export.providers() == null || export.providers().isEmpty()) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "The envelope declares no providers.");
        }
        // Providers keep their envelope order; the stream's toList result is unmodifiable.
        return export.providers().stream()
            .map(provider -> toProvider(provider, environmentId, linkScope))
            .toList();
    }

    /**
     * Providers derived from the {@code llm-proxy} connector endpoints of a classic export,
     * one inline provider each.
     */
    private List<LlmProvider> classicProviders(JsonNode apiNode) {
        // Endpoints are flattened across groups in document order: groups holding 2 and 1
        // endpoints yield three providers in that order. A missing endpointGroups iterates as
        // empty and ends in the rejection below.
        var providers = new ArrayList<LlmProvider>();
        for (JsonNode group : apiNode.path("endpointGroups")) {
            for (JsonNode endpoint : group.path("endpoints")) {
                providers.add(classicProvider(endpoint));
            }
        }
        if (providers.isEmpty()) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The file carries no LLM providers in the definition (no endpoints in api.endpointGroups).");
        }
        // Returns an immutable copy, so callers cannot add to the derived list.
        return List.copyOf(providers);
    }

    /**
     * One inline provider from a classic export endpoint: the endpoint name keys the provider,
     * its {@code llm-proxy} configuration is mapped by {@link LlmProxyImportMappers}.
     */
    private LlmProvider classicProvider(JsonNode endpoint) {
        String name = ClassicExportNodes.text(endpoint, "name");
        // asText("") turns a missing or null type into an empty string, so the message shows ''
        // and never calls a method on null.
        String endpointType = endpoint.path("type").asText("");
        if (!LLM_PROXY_CONNECTOR_TYPE.equalsIgnoreCase(endpointType)) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "Endpoint '" + name + "' in the exported LLM_PROXY definition has type '" + endpointType
                    + "', expected '" + LLM_PROXY_CONNECTOR_TYPE + "'.");
        }
        JsonNode config = ClassicExportNodes.asObject(endpoint.path("configuration"));
        JsonNode authNode = config.path("authentication");
        JsonNode modelsNode = config.path("models");
        // The endpoint name serves as both the provider key and its display name.
        return new LlmProvider.Inline(
            name,
            name,
            LlmProxyImportMappers.toFormat(ClassicExportNodes.text(config, "provider")),
            ClassicExportNodes.text(config, "target"),
            classicAuth(authNode),
            classicModels(modelsNode, name),
            LlmProxyImportMappers.toClassicGovernance(classicGovernance(config.path("modelGovernance"), name)),
            classicProviderConfiguration(config.path("providerConfiguration"))
        );
    }

    /**
     * The model governance of a classic export endpoint: a stated prefix policy is taken;
     * when absent, the fact is logged and the policy is left to the connector default.
     */
    private static LlmProxyImportMappers.ClassicGovernance classicGovernance(JsonNode governance,
                                                                            @Nullable String endpoint) {
        // Absent or null governance is accepted and yields defaults; only a present non-object,
        // such as an array, is rejected.
        if (isPresent(governance) && !governance.isObject()) {
            throw notTheConnectorShape(endpoint, "modelGovernance");
        }
        // path on a missing node returns another missing node, so this chain stays safe when
        // governance is absent.
        JsonNode prefixPolicy = governance.path("prefixPolicy");
        if (isPresent(prefixPolicy) && !prefixPolicy.isObject()) {
            throw notTheConnectorShape(endpoint, "modelGovernance.prefixPolicy");
        }
        JsonNode policy = prefixPolicy.path("policy");
        // A non-text policy, such as the number 5, is rejected rather than coerced to "5".
        if (isPresent(policy) && !policy.isTextual()) {
            throw notTheConnectorShape(endpoint, "modelGovernance.prefixPolicy.policy");
        }
        // A blank string counts as unstated: a policy of "  " is logged and passed on as null,
        // leaving the choice to the connector default.
        boolean stated = isPresent(policy) && !policy.asText().isBlank();
        if (!stated) {
            log.info("[AIM] LLM endpoint {} states no model governance prefix policy; importing it "
                + "with the connector default {}", endpoint, ModelGovernance.defaultGovernance().prefixPolicy());
        }
        // aliasOnly falls back to false when absent.
        return new LlmProxyImportMappers.ClassicGovernance(
            stated ? policy.asText() : null,
            governance.path("aliasOnly").asBoolean(false),
            ClassicExportNodes.text(governance, "modelPattern")
        );
    }

    private static boolean isPresent(JsonNode node) {
        // Treats an explicit JSON null the same as an absent field.
        return !node.isMissingNode() && !node.isNull();
    }

    /**
     * Returns the exception for the caller to throw; a null endpoint name prints as 'null' in the
     * message.
     */
    private static InvalidImportEnvelopeException notTheConnectorShape(@Nullable String endpoint, String field) {
        return new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
            "Endpoint '" + endpoint + "' in the exported file writes " + field
                + " in another shape than the llm-proxy connector's.");
    }

    /**
     * The auth of a classic export endpoint, with the credential looked up by the
     * {@link LlmProviderAuth.AuthType#credentialField()} mapping; an unknown type gets no secret.
     */
    private static LlmProviderAuth classicAuth(JsonNode authNode) {
        String type = ClassicExportNodes.text(authNode, "type");
        // The type must equal an AuthType constant name exactly, case included. The secret is read
        // from the field that type names; it stays null for an unknown type or one with no
        // credential field.
        String secret = Arrays.stream(LlmProviderAuth.AuthType.values())
            .filter(known -> known.name().equals(type))
            .findFirst()
            .flatMap(LlmProviderAuth.AuthType::credentialField)
            .map(field -> ClassicExportNodes.text(authNode, field))
            .orElse(null);
        // headerName is passed as read, with no check against the auth type.
        return LlmProxyImportMappers.toAuth(type, ClassicExportNodes.text(authNode, "headerName"), secret);
    }

    private List<LlmModel> classicModels(JsonNode modelsNode, @Nullable String providerName) {
        // A missing or non-array models node is rejected, but an empty array passes and gives a
        // provider with no models.
        if (!modelsNode.isArray()) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "Provider '" + providerName + "' in the definition declares no models node.");
        }
        var models = new ArrayList<LlmModel>(modelsNode.size());
        for (JsonNode modelNode : modelsNode) {
            // Each entry is bound onto the gamma InlineModel record, so classic and envelope
            // models share one mapping into LlmModel.
            models.add(LlmProxyImportMappers.toModel(
                classicValue(modelNode, LlmProxyExport.InlineModel.class)));
        }
        return List.copyOf(models);
    }

    private @Nullable ProviderConfiguration classicProviderConfiguration(JsonNode node) {
        // An absent or non-object providerConfiguration yields null rather than an error.
        return node.isObject()
            ? LlmProxyImportMappers.toProviderConfiguration(classicValue(node, LlmProxyExport.ProviderConfig.class))
            : null;
    }

    /**
     * Binds a sub-node of a classic export endpoint onto one of the gamma export value records;
     * a mismatch is a malformed export.
     */
    private <T> T classicValue(JsonNode node, Class<T> type) {
        try {
            // Unknown properties are ignored by this mapper, so only type or shape mismatches fail
            // here.
            return mapper.treeToValue(node, type);
        } catch (JsonProcessingException | IllegalArgumentException cause) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "An endpoint configuration in the exported file does not match the llm-proxy connector shape.", cause);
        }
    }

    private LlmProvider toProvider(LlmProxyExport.Provider provider, String environmentId,
                                   ProviderLinkScope linkScope) {
        // Inline providers keep their exported entity id and map field by field. Catalog entries
        // are resolved against the import environment, and managed ones are re-targeted by the
        // domain service.
        return switch (provider) {
            case LlmProxyExport.Provider.Inline inline -> new LlmProvider.Inline(
                inline.entityId(),
                inline.name(),
                LlmProxyImportMappers.toFormat(inline.format()),
                inline.target(),
                LlmProxyImportMappers.toAuth(inline.auth()),
                toModels(inline),
                LlmProxyImportMappers.toEnvelopeGovernance(inline.governance()),
                LlmProxyImportMappers.toProviderConfiguration(inline.providerConfiguration())
            );
            case LlmProxyExport.Provider.Catalog catalog ->
                catalogResolver.resolve(catalog, environmentId);
            case LlmProxyExport.Provider.Managed managed -> toManaged(managed, environmentId, linkScope);
        };
    }

    /**
     * A managed provider: its exported reference is re-targeted to the import environment and
     * link scope by the domain service.
     */
    private LlmProvider.Managed toManaged(LlmProxyExport.Provider.Managed managed, String environmentId,
                                          ProviderLinkScope linkScope) {
        // Both fields are required; an empty models list still passes.
        if (managed.provider() == null || managed.models() == null) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "A managed provider in the envelope declares no provider reference or no models node.");
        }
        return new LlmProvider.Managed(
            managedExport.idOf(managed.provider(), environmentId, linkScope),
            managed.models().stream()
                .map(m -> new LlmProvider.Managed.Model(m.name(), m.aliases(), m.parametersOverride()))
                .toList(),
            LlmProxyImportMappers.toEnvelopeGovernance(managed.governance())
        );
    }

    private List<LlmModel> toModels(LlmProxyExport.Provider.Inline inline) {
        // A missing models field is rejected; an empty list is accepted and maps to no models.
        if (inline.models() == null) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "Provider '" + inline.name() + "' in the envelope declares no models node.");
        }
        return inline.models().stream().map(LlmProxyImportMappers::toModel).toList();
    }

    /**
     * Reads a flag from the llm-proxy entrypoint configuration, false when absent.
     */
    private boolean entrypointFlag(JsonNode apiNode, String field) {
        return ClassicExportNodes.entrypointConfiguration(apiNode, "llm-proxy")
            .path(field).asBoolean(false);
    }

    private List<ImportLlmProxyCommand.PlanCommand> readPlans(JsonNode root, PlanRecovery planRecovery) {
        // IGNORED skips the file's plans entirely, even when present, and gives a single keyless
        // Default plan with manual validation.
        if (planRecovery == PlanRecovery.IGNORED) {
            return List.of(new ImportLlmProxyCommand.PlanCommand(
                "Default", PlanValidation.MANUAL, false, new LlmProxyPlanSecurity.KeyLess()));
        }
        JsonNode plansNode = root.path("plans");
        // A non-array or empty plans node is rejected, since creating a proxy needs at least one
        // plan.
        if (!plansNode.isArray() || plansNode.isEmpty()) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "The file carries no plans — it was exported with 'excludeAdditionalData=plans'. "
                    + "Re-export the proxy with its plans, or update an existing proxy instead of creating one.");
        }
        // Plans keep their file order; each needs a validation mode and a security type, or the
        // whole import fails.
        var plans = new ArrayList<ImportLlmProxyCommand.PlanCommand>(plansNode.size());
        for (JsonNode plan : plansNode) {
            plans.add(new ImportLlmProxyCommand.PlanCommand(
                ClassicExportNodes.planName(plan),
                planValidation(ClassicExportNodes.text(plan, "validation")),
                plan.path("commentRequired").asBoolean(false),
                planSecurity(ClassicExportNodes.text(plan.path("security"), "type"))
            ));
        }
        return List.copyOf(plans);
    }

    private static PlanValidation planValidation(@Nullable String value) {
        if (value == null) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "A plan in the exported file declares no validation mode.");
        }
        // Upper-casing with Locale.ROOT makes "auto" and "Manual" match regardless of the JVM's
        // default locale; any other value is rejected.
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "AUTO" -> PlanValidation.AUTO;
            case "MANUAL" -> PlanValidation.MANUAL;
            default -> throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "Unknown plan validation mode '" + value + "' in the exported file.");
        };
    }

    /**
     * The security of a plan of a classic export, mapped from its type with a default
     * configuration.
     */
    private static LlmProxyPlanSecurity planSecurity(@Nullable String type) {
        if (type == null) {
            throw new InvalidImportEnvelopeException(InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "A plan in the exported file declares no security type.");
        }
        // Dashes become underscores before matching, so "key-less", "keyless" and "KEY_LESS" all
        // map to KeyLess, and "api-key" maps to ApiKey. Each type gets a fixed default
        // configuration instead of the exported one.
        return switch (type.toUpperCase(Locale.ROOT).replace('-', '_')) {
            case "KEY_LESS", "KEYLESS" -> new LlmProxyPlanSecurity.KeyLess();
            case "API_KEY", "APIKEY" -> new LlmProxyPlanSecurity.ApiKey(new ApiKeyConfiguration(
                ApiKeyConfiguration.ApiKeySource.HEADER, false, null, false));
            case "JWT" -> new LlmProxyPlanSecurity.Jwt(new JwtConfiguration(
                JwtConfiguration.Signature.RSA_RS256,
                JwtConfiguration.PublicKeyResolver.GATEWAY_KEYS, null));
            case "OAUTH2" -> new LlmProxyPlanSecurity.OAuth2(new OAuthConfiguration(
                OAuthConfiguration.OAuthResource.GENERIC, false, false, null));
            case "MTLS" -> new LlmProxyPlanSecurity.Mtls();
            default -> throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                "Unknown plan security type '" + type + "' in the exported file.");
        };
    }
}
