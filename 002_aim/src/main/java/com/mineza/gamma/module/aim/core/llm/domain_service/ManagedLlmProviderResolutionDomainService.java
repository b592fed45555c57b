/*
 * Turns a managed LLM provider reference into a provider definition the proxy can serve. resolve
 * loads the provider for the environment and rejects it if unusableReason finds a problem. It then
 * picks the request format and checks that the credential gateway is on when a credential exists.
 * Next it builds the auth value through requireCallable, referenceOf and apiKeyHeaderOf, the model
 * list through aliasesOf, and any vendor configuration. Catalog problems surface as
 * InvalidCatalogReferenceException with a NOT_FOUND, UNSUPPORTED or MISMATCH code. unusableReason
 * and requestFormatOf are public static, so callers can check a provider without resolving it.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileLookupDomainService;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.exception.CredentialGatewaySyncOffException;
import com.mineza.gamma.module.aim.core.llm.model.CredentialReference;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.Publisher;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Translates a {@link LlmProvider.Managed} reference into a serveable {@link ResolvedLlmProxyDefinition.ResolvedProvider}.
 */
@DomainService
@RequiredArgsConstructor
public class ManagedLlmProviderResolutionDomainService {

    private final ProviderRepository providerRepository;
    private final AuthProfileLookupDomainService authProfileLookup;
    /**
     * Only its enabled() flag is consulted, and only for providers that declare a credential.
     */
    private final AuthProfileGatewayPort credentialGateway;

    public ResolvedLlmProxyDefinition.ResolvedProvider resolve(LlmProvider.Managed managed, String environmentId) {
        // The lookup is scoped to the environment, so a provider id from another environment is
        // reported as not found.
        var provider = providerRepository
            .findById(environmentId, managed.providerId())
            .orElseThrow(() ->
                new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "Provider " + managed.providerId() + " not found."
                )
            );
        // The usability check comes before any credential work, so a provider with custom headers
        // or a non-resource Azure endpoint fails without its auth profile being read.
        unusableReason(provider).ifPresent(reason -> { throw unsupported(provider, reason); });
        var format = formatOf(provider);
        // A provider that declares a credential cannot be resolved while gateway sync is off. The
        // check runs before the auth profile lookup, so no profile is validated in that case.
        if (provider.hasCredential() && !credentialGateway.enabled()) {
            throw new CredentialGatewaySyncOffException(provider.name());
        }
        // The credential is read only when the provider declares one.
        var auth = provider.hasCredential()
            ? authOf(provider, authProfileLookup.validate(environmentId, provider.authProfileId()))
            : (LlmProviderAuth) new LlmProviderAuth.None();
        // The routing name comes from LlmProviderRoutingName, the same source
        // ManagedProviderRoutingNames uses for references.
        return new ResolvedLlmProxyDefinition.ResolvedProvider(
            LlmProviderRoutingName.of(provider),
            format,
            provider.connection().gatewayTargetUri(),
            auth,
            modelsOf(provider, managed),
            managed.governance(),
            providerConfigurationOf(provider.connection())
        );
    }

    /**
     * Azure Foundry shares the OpenAI-compatible format. The switch has no default, so it compiles
     * only while these cases cover every ProviderConnection type.
     */
    private static LlmRequestFormat formatOf(Provider provider) {
        return switch (provider.connection()) {
            case ProviderConnection.OpenAiCompatible ignored -> LlmRequestFormat.OPEN_AI_COMPATIBLE;
            case ProviderConnection.AzureFoundry ignored -> LlmRequestFormat.OPEN_AI_COMPATIBLE;
            case ProviderConnection.Anthropic ignored -> LlmRequestFormat.ANTHROPIC;
            case ProviderConnection.Gemini ignored -> LlmRequestFormat.GEMINI;
            case ProviderConnection.VertexAi ignored -> LlmRequestFormat.VERTEX_AI;
        };
    }

    /**
     * Only Vertex AI carries extra settings (project, region, publisher); every other connection
     * yields null.
     */
    private static @Nullable ProviderConfiguration providerConfigurationOf(ProviderConnection connection) {
        return switch (connection) {
            case ProviderConnection.VertexAi vertexAi -> new ProviderConfiguration.VertexAi(
                vertexAi.projectId(),
                vertexAi.region(),
                switch (vertexAi.publisher()) {
                    case GOOGLE -> Publisher.GOOGLE;
                    case ANTHROPIC -> Publisher.ANTHROPIC;
                }
            );
            case ProviderConnection.OpenAiCompatible ignored -> null;
            case ProviderConnection.AzureFoundry ignored -> null;
            case ProviderConnection.Anthropic ignored -> null;
            case ProviderConnection.Gemini ignored -> null;
        };
    }

    /**
     * The credential as the value the proxy sends — a per-field reference, never the secret.
     */
    private LlmProviderAuth authOf(Provider provider, AuthProfileRef credential) {
        // This runs before the strategy switch, so a publisher or project mismatch is reported
        // ahead of a strategy the proxy cannot send.
        requireCallable(provider, credential);
        return switch (credential.strategy()) {
            case BEARER -> new LlmProviderAuth.Bearer(referenceOf(credential));
            // The header comes from the connection's own rule (see ProviderConnection#requiredApiKeyHeader) and is only read
            // off the credential where the connection requires none.
            case API_KEY -> new LlmProviderAuth.ApiKey(apiKeyHeaderOf(provider.connection(), credential), referenceOf(credential));
            // Only a connection that exchanges the service account for a token can use one.
            case SERVICE_ACCOUNT -> {
                // A service account is accepted only when the connection says it exchanges that
                // strategy for a token; otherwise it is rejected as unsupported.
                if (!provider.connection().exchangesForToken(credential.strategy())) {
                    throw cannotSend(provider, credential);
                }
                yield new LlmProviderAuth.ServiceAccount(referenceOf(credential));
            }
            // Any strategy other than bearer, API key and service account is rejected as a catalog
            // error, not an internal one.
            default -> throw cannotSend(provider, credential);
        };
    }

    private static void requireCallable(Provider provider, AuthProfileRef credential) {
        // Only these two fit outcomes are rejected; every other outcome lets resolution continue.
        switch (provider.connection().credentialFit(credential.strategy())) {
            case PUBLISHER_NEEDS_SERVICE_ACCOUNT -> throw unsupported(
                provider,
                "calls Claude models with an API key, which only a service account can do"
            );
            case PROJECT_REQUIRED -> throw unsupported(provider, "uses a service account without a project ID");
            default -> {}
        }
    }

    private static InvalidCatalogReferenceException cannotSend(Provider provider, AuthProfileRef credential) {
        return unsupported(provider, "uses a " + credential.strategy() + " credential, which an LLM proxy cannot send");
    }

    /**
     * Builds the reference expression from the credential's id and strategy. An empty result means
     * the strategy has no single-field form, which surfaces as an IllegalStateException rather
     * than a catalog error.
     */
    private static String referenceOf(AuthProfileRef credential) {
        return CredentialReference.secretOf(credential.id(), credential.strategy())
            .map(CredentialReference::expression)
            .orElseThrow(() -> new IllegalStateException("No single-field reference for strategy " + credential.strategy()));
    }

    /**
     * A header fixed by the connection always wins, and the credential's stored material is read
     * only when the connection fixes none.
     */
    private String apiKeyHeaderOf(ProviderConnection connection, AuthProfileRef credential) {
        var required = connection.requiredApiKeyHeader();
        if (required != null) {
            return required;
        }
        // This reads the credential's material through the lookup service, but only its header
        // name is used, never the secret value.
        if (authProfileLookup.material(credential) instanceof SecretMaterial.ApiKey apiKey) {
            return apiKey.headerName();
        }
        throw new IllegalStateException("Credential " + credential.id() + " is not an API key");
    }

    private static List<ResolvedLlmProxyDefinition.ResolvedProvider.ResolvedModel> modelsOf(
        Provider provider,
        LlmProvider.Managed managed
    ) {
        // The connection is captured once and reused for every model's upstream id.
        var connection = provider.connection();
        // Models whose names differ only in case would otherwise abort resolution with a duplicate key; the first one wins.
        var imported = provider
            .models()
            .stream()
            .collect(Collectors.toMap(m -> m.name().toLowerCase(Locale.ROOT), Function.identity(), (a, ignored) -> a));
        return managed
            .models()
            .stream()
            .map(ref -> {
                // Matching ignores case. For example, a reference to "Gpt-4O" finds a model
                // imported as "gpt-4o".
                var model = imported.get(ref.name().toLowerCase(Locale.ROOT));
                // A referenced model that the provider has not imported fails the whole resolution
                // with a MISMATCH code instead of being skipped.
                if (model == null) {
                    throw new InvalidCatalogReferenceException(
                        InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                        "Model \"" + ref.name() + "\" is not imported by provider \"" + provider.slug() + "\"."
                    );
                }
                // The connection maps the model's upstream name to the id sent upstream, and
                // aliasesOf compares against that id.
                var upstream = connection.modelIdOf(model.upstreamName());
                return new ResolvedLlmProxyDefinition.ResolvedProvider.ResolvedModel(
                    upstream,
                    ResolvedLlmProxyDefinition.ResolvedProvider.ResolvedModel.Prices.of(model.effectivePricing()),
                    aliasesOf(upstream, model, ref),
                    ref.parametersOverride()
                );
            })
            .toList();
    }

    /**
     * The model's name is offered as an extra alias, ahead of the admin's own, when it differs from the upstream id, contains
     * no colon and is not already one of the aliases.
     */
    private static List<String> aliasesOf(String upstream, ProviderModel model, LlmProvider.Managed.Model ref) {
        // Example: with model name "gpt-4o" and upstream id "gpt-4o", the aliases pass through
        // unchanged.
        if (upstream.equals(model.name())) return ref.aliases();
        // Names with a colon are never added as aliases, nor are names the admin already listed,
        // so the alias list gets no duplicate.
        if (model.name().contains(":") || ref.aliases().contains(model.name())) return ref.aliases();
        // Example: with name "fast", upstream "models/gpt-4o" and aliases ["x"], the result is
        // ["fast", "x"].
        var offered = new ArrayList<String>(ref.aliases().size() + 1);
        offered.add(model.name());
        offered.addAll(ref.aliases());
        return offered;
    }

    /**
     * Why the provider cannot back an LLM proxy, or empty when it can.
     */
    public static Optional<String> unusableReason(Provider provider) {
        // Any custom header at all makes the provider unusable.
        if (!provider.connection().headers().isEmpty()) {
            return Optional.of("declares custom headers, which an LLM proxy cannot forward");
        }
        // Only Azure Foundry connections get an endpoint check; other connection types pass it.
        if (provider.connection() instanceof ProviderConnection.AzureFoundry azure && !azure.targetsResource()) {
            return Optional.of("has an endpoint other than an Azure resource; edit it to the resource address");
        }
        return Optional.empty();
    }

    /**
     * The Optional is always present, since every connection type maps to a format.
     */
    public static Optional<LlmRequestFormat> requestFormatOf(Provider provider) {
        return Optional.of(formatOf(provider));
    }

    /**
     * The message takes the form: Provider "slug" reason.
     */
    private static InvalidCatalogReferenceException unsupported(Provider provider, String reason) {
        return new InvalidCatalogReferenceException(
            InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_UNSUPPORTED,
            "Provider \"" + provider.slug() + "\" " + reason + "."
        );
    }
}
