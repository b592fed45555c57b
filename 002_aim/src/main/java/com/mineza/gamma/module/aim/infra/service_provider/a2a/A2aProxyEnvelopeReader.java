/*
 * Turns an exported JSON envelope for an A2A proxy api into an ImportA2aProxyCommand. read checks
 * the 'api' object, its type and its name, then takes the agent target and upstream auth from the
 * first a2a-proxy endpoint. It reads the plans unless plan recovery is IGNORED, and only when
 * recovery is REQUIRED resolves an identity provider from the OAuth2 resource those plans point
 * to. Plans must be built before that step, because it inspects their parsed security. The checks
 * written here throw InvalidImportEnvelopeException with either the proxy-definition or the
 * envelope-value code.
 */
package com.mineza.gamma.module.aim.infra.service_provider.a2a;

import static com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE;
import static com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.apiVersionOrDefault;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.asObject;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.configurationAs;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.contextPathWithoutVirtualHost;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.endpointConfigurations;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.nonBlankText;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.parseRoot;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.planName;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.responseTemplates;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.tags;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.text;
import static com.mineza.gamma.module.aim.infra.service_provider.deployable.ClassicExportNodes.upstreamAuth;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aOAuth2ResourceValidator;
import com.mineza.gamma.module.aim.core.a2a.model.A2aApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand;
import com.mineza.gamma.module.aim.core.a2a.model.A2aJwtConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2GenericConfig;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2GenericConfig.ClientCredentials;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2GenericConfig.IntrospectionMethod;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuthConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.ImportA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so callers of A2aProxyImportReaderPort receive this reader.
 */
@Component
public class A2aProxyEnvelopeReader implements A2aProxyImportReaderPort {

    /**
     * Selects the endpoint configurations that carry the agent target and upstream auth.
     */
    private static final String A2A_PROXY_CONNECTOR_TYPE = "a2a-proxy";
    /**
     * The only api.type accepted, compared exactly, so a lower-case 'a2a_proxy' is rejected.
     */
    private static final String A2A_PROXY_API_TYPE = "A2A_PROXY";
    /**
     * Resource types are matched exactly in identityProviderFrom, unlike plan security types,
     * which are normalised.
     */
    private static final String OAUTH2_RESOURCE_TYPE = "oauth2";
    private static final String OAUTH2_AUTH0_RESOURCE_TYPE = "oauth2-auth0";

    /**
     * Version used when the api declares none.
     */
    private static final String DEFAULT_VERSION = "1.0.0";

    /**
     * Handed to the configuration and upstream-auth helpers; with this feature off, Jackson
     * binding skips JSON fields the target classes do not declare instead of failing.
     */
    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Override
    public ImportA2aProxyCommand read(String envelopeJson, PlanRecovery planRecovery) {
        JsonNode root = parseRoot(envelopeJson, "A2A proxy");

        // path yields a missing node rather than null, so this one check rejects both an absent
        // 'api' and a non-object value.
        JsonNode apiNode = root.path("api");
        if (!apiNode.isObject()) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The file carries no 'api' definition."
            );
        }

        // A missing type reaches the message as 'null', since string concatenation prints null.
        String type = text(apiNode, "type");
        if (!A2A_PROXY_API_TYPE.equals(type)) {
            throw new InvalidImportEnvelopeException(
                INVALID_ENVELOPE_VALUE,
                "api.type is '" + type + "', expected '" + A2A_PROXY_API_TYPE + "'."
            );
        }

        // Blank names are refused as well as missing ones, so "  " fails here.
        String name = text(apiNode, "name");
        if (name == null || name.isBlank()) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The api declares no name."
            );
        }

        // The connection is read before the plans, so an envelope lacking both reports the missing
        // endpoint first.
        Connection connection = connection(apiNode);
        List<ImportA2aProxyCommand.Plan> plans = readPlans(root, planRecovery);

        // The id is optional, and the identity provider is only resolved under REQUIRED; any other
        // recovery mode yields null even when plans use OAuth2.
        return new ImportA2aProxyCommand(
            nonBlankText(apiNode, "id"),
            name,
            apiVersionOrDefault(apiNode, DEFAULT_VERSION),
            text(apiNode, "description"),
            contextPathWithoutVirtualHost(apiNode, "A2A proxy"),
            connection.targetUrl(),
            connection.upstreamAuth(),
            plans,
            planRecovery == PlanRecovery.REQUIRED ? identityProvider(apiNode, plans) : null,
            responseTemplates(apiNode),
            tags(apiNode)
        );
    }

    /**
     * Pairs the endpoint target with the upstream auth map, which may be absent.
     */
    private record Connection(String targetUrl, @Nullable Map<String, Object> upstreamAuth) {}

    /**
     * Only the first matching endpoint is used; any further a2a-proxy endpoints are ignored.
     */
    private Connection connection(JsonNode apiNode) {
        List<JsonNode> configurations = endpointConfigurations(apiNode, A2A_PROXY_CONNECTOR_TYPE);
        if (configurations.isEmpty()) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The api declares no '" + A2A_PROXY_CONNECTOR_TYPE + "' endpoint to read the agent target from."
            );
        }
        JsonNode configuration = configurations.get(0);
        String target = text(configuration, "target");
        if (target == null || target.isBlank()) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The '" + A2A_PROXY_CONNECTOR_TYPE + "' endpoint declares no target."
            );
        }
        // A missing 'upstreamAuth' arrives at the helper as a missing node, not null.
        return new Connection(target, upstreamAuth(mapper, configuration.path("upstreamAuth")));
    }

    private List<ImportA2aProxyCommand.Plan> readPlans(JsonNode root, PlanRecovery planRecovery) {
        // With IGNORED the 'plans' node is never looked at, so an export made without plans still
        // imports.
        if (planRecovery == PlanRecovery.IGNORED) {
            return List.of();
        }
        JsonNode plansNode = root.path("plans");
        // A missing node, a non-array or an empty array all count as no plans.
        if (!plansNode.isArray() || plansNode.isEmpty()) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The file carries no plans; export it again without excluding them."
            );
        }
        List<ImportA2aProxyCommand.Plan> plans = new ArrayList<>();
        // Plans keep their file order; a missing 'commentRequired' reads as false.
        for (JsonNode plan : plansNode) {
            plans.add(new ImportA2aProxyCommand.Plan(
                planName(plan),
                planSecurity(plan.path("security")),
                planValidation(text(plan, "validation")),
                plan.path("commentRequired").asBoolean(false)
            ));
        }
        return plans;
    }

    /**
     * Maps a plan's security node to the matching A2aProxyPlanSecurity variant, binding its
     * configuration for the types that need one.
     */
    private A2aProxyPlanSecurity planSecurity(JsonNode securityNode) {
        String type = text(securityNode, "type");
        JsonNode configuration = asObject(securityNode.path("configuration"));

        // Upper-cases with the root locale, then turns hyphens into underscores, so 'api-key',
        // 'API_KEY' and 'apikey' all reach ApiKey; a null type becomes "" and falls to the default
        // branch.
        return switch ((type == null ? "" : type.toUpperCase(Locale.ROOT)).replace('-', '_')) {
            // Key-less and mTLS plans carry no configuration, so whatever the node holds is
            // dropped.
            case "KEY_LESS", "KEYLESS" -> new A2aProxyPlanSecurity.KeyLess();
            case "API_KEY", "APIKEY" -> new A2aProxyPlanSecurity.ApiKey(
                configurationAs(mapper, configuration, A2aApiKeyConfiguration.class, type)
            );
            case "MTLS" -> new A2aProxyPlanSecurity.Mtls();
            case "JWT" -> new A2aProxyPlanSecurity.Jwt(
                configurationAs(mapper, configuration, A2aJwtConfiguration.class, type)
            );
            case "OAUTH2" -> new A2aProxyPlanSecurity.OAuth2(
                configurationAs(mapper, configuration, A2aOAuthConfiguration.class, type)
            );
            default -> throw new InvalidImportEnvelopeException(
                INVALID_ENVELOPE_VALUE,
                "A plan declares the unsupported security type '" + type + "'."
            );
        };
    }

    /**
     * Matching ignores case, so 'auto' and 'Auto' both give AUTO; absence gets its own message.
     */
    private static PlanValidation planValidation(@Nullable String value) {
        if (value == null) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "A plan declares no validation mode."
            );
        }
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "AUTO" -> PlanValidation.AUTO;
            case "MANUAL" -> PlanValidation.MANUAL;
            default -> throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "Unknown plan validation mode '" + value + "'."
            );
        };
    }

    /**
     * Resolves the OAuth2 resource the plans reference into the identity provider the A2A
     * proxy declares. Absent when no plan uses OAuth2.
     */
    private @Nullable A2aIdentityProviderCommand identityProvider(
        JsonNode apiNode,
        List<ImportA2aProxyCommand.Plan> plans
    ) {
        // A linked set counts two plans naming the same resource once and keeps first-seen order
        // for the error message.
        Set<String> referenced = new LinkedHashSet<>();
        for (ImportA2aProxyCommand.Plan plan : plans) {
            if (plan.security() instanceof A2aProxyPlanSecurity.OAuth2 oauth2) {
                // An OAuth2 plan without configuration adds no name here but still counts for
                // hasOAuth2Plan below.
                if (oauth2.configuration() == null) {
                    continue;
                }
                String resource = oauth2.configuration().oauthResource();
                // Names the validator treats as expressions cannot be looked up in 'resources' and
                // are left to the fallback below.
                if (resource != null && !resource.isBlank() && !A2aOAuth2ResourceValidator.isExpression(resource)) {
                    referenced.add(resource);
                }
            }
        }
        // For example, plans naming 'a' and 'b' fail with "2 different OAuth2 resources [a, b]".
        if (referenced.size() > 1) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The plans name " + referenced.size() + " different OAuth2 resources " + referenced + "; an A2A proxy declares one."
            );
        }
        if (referenced.isEmpty()) {
            // A plan may reference its resource through an expression resolved at runtime.
            // When the file declares exactly one OAuth2 resource, recover that one.
            return hasOAuth2Plan(plans) ? soleDeclaredOAuth2Resource(apiNode) : null;
        }
        // Exactly one name remains; the first resource whose name matches is used, and its type is
        // checked in identityProviderFrom.
        String name = referenced.iterator().next();
        for (JsonNode resource : apiNode.path("resources")) {
            if (name.equals(text(resource, "name"))) {
                return identityProviderFrom(resource, name);
            }
        }
        // Reached when no entry in 'resources' carries that name, including when 'resources' is
        // absent.
        throw new InvalidImportEnvelopeException(
            INVALID_PROXY_DEFINITION,
            "An OAuth2 plan names the resource '" + name + "', which the file's 'resources' do not declare."
        );
    }

    /**
     * True for any OAuth2 plan, including ones with a null configuration or an expression
     * resource.
     */
    private static boolean hasOAuth2Plan(List<ImportA2aProxyCommand.Plan> plans) {
        return plans.stream().anyMatch(plan -> plan.security() instanceof A2aProxyPlanSecurity.OAuth2);
    }

    /**
     * Collects resources of either OAuth2 type; none gives null, so the proxy imports without an
     * identity provider, and more than one is ambiguous.
     */
    private @Nullable A2aIdentityProviderCommand soleDeclaredOAuth2Resource(JsonNode apiNode) {
        List<JsonNode> declared = new ArrayList<>();
        for (JsonNode resource : apiNode.path("resources")) {
            String type = text(resource, "type");
            if (OAUTH2_RESOURCE_TYPE.equals(type) || OAUTH2_AUTH0_RESOURCE_TYPE.equals(type)) {
                declared.add(resource);
            }
        }
        if (declared.isEmpty()) {
            return null;
        }
        if (declared.size() > 1) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "An OAuth2 plan names its resource through an expression and the file declares " + declared.size()
                + " OAuth2 resources; an A2A proxy declares one."
            );
        }
        JsonNode resource = declared.get(0);
        // The resource name may be missing, so null can be passed on as the provider name.
        return identityProviderFrom(resource, text(resource, "name"));
    }

    /**
     * Builds the generic or Auth0 provider command from the resource's configuration fields,
     * chosen by the resource type.
     */
    private A2aIdentityProviderCommand identityProviderFrom(JsonNode resource, @Nullable String name) {
        String type = text(resource, "type");
        JsonNode configuration = asObject(resource.path("configuration"));

        // Any IllegalArgumentException raised while building, including the ones from
        // introspectionMethod, is rethrown as an envelope error naming the resource.
        try {
            return switch (type == null ? "" : type) {
                case OAUTH2_RESOURCE_TYPE -> new A2aIdentityProviderCommand.Generic(new A2aOAuth2GenericConfig(
                    name,
                    text(configuration, "authorizationServerUrl"),
                    text(configuration, "introspectionEndpoint"),
                    introspectionMethod(text(configuration, "introspectionEndpointMethod")),
                    new ClientCredentials(text(configuration, "clientId"), text(configuration, "clientSecret")),
                    text(configuration, "userInfoEndpoint")
                ));
                case OAUTH2_AUTH0_RESOURCE_TYPE -> new A2aIdentityProviderCommand.Auth0(new A2aOAuth2Auth0Config(
                    name,
                    text(configuration, "domain"),
                    text(configuration, "audience")
                ));
                default -> throw new InvalidImportEnvelopeException(
                    INVALID_PROXY_DEFINITION,
                    "The resource '" + name + "' is of type '" + type + "'; an OAuth2 plan needs an "
                    + "'" + OAUTH2_RESOURCE_TYPE + "' or '" + OAUTH2_AUTH0_RESOURCE_TYPE + "' resource."
                );
            };
        } catch (IllegalArgumentException e) {
            throw new InvalidImportEnvelopeException(
                INVALID_PROXY_DEFINITION,
                "The resource '" + name + "' is incomplete: " + e.getMessage(),
                e
            );
        }
    }

    /**
     * A null value throws IllegalArgumentException, which identityProviderFrom catches. Otherwise
     * the value is upper-cased and looked up by constant name, so 'get' is looked up as 'GET', and
     * valueOf throws the same exception type for an unknown name.
     */
    private static A2aOAuth2GenericConfig.IntrospectionMethod introspectionMethod(@Nullable String value) {
        if (value == null) {
            throw new IllegalArgumentException("OAUTH2 identity provider requires an 'introspectionEndpointMethod'.");
        }
        return IntrospectionMethod.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
