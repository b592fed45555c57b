/*
 * Turns a create-LLM-proxy command into a fully resolved proxy definition for one environment.
 * Each provider is resolved by its variant: inline providers are copied as given, catalog
 * providers are rebuilt from their catalog source and model items, and managed providers are
 * handed to the managed resolution domain service. Every resolved provider, apart from a managed
 * provider's own authentication, is then checked for vault credential references. Once all
 * providers resolve, their deployed names must be distinct before the definition is assembled from
 * the command's other fields.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import com.mineza.gamma.module.aim.catalog.def.ModelDefinitionMapper;
import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProviderRoutingName;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderResolutionDomainService;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CredentialReference;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition.ResolvedProvider;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition.ResolvedProvider.ResolvedModel;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmCatalogResolverPort;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class CatalogBackedLlmCatalogResolver implements LlmCatalogResolverPort {

    private final CatalogItemRepository catalogItemRepository;
    private final LlmProviderSourceResolver sourceResolver;
    private final ManagedLlmProviderResolutionDomainService managedResolution;

    public CatalogBackedLlmCatalogResolver(
        CatalogItemRepository catalogItemRepository,
        CatalogSourceRepository catalogSourceRepository,
        ManagedLlmProviderResolutionDomainService managedResolution
    ) {
        this.catalogItemRepository = catalogItemRepository;
        // The source resolver is built here over the injected source repository, so catalog
        // sources are read only through it and never directly by this class.
        this.sourceResolver = new LlmProviderSourceResolver(catalogSourceRepository);
        this.managedResolution = managedResolution;
    }

    @Override
    public ResolvedLlmProxyDefinition resolve(CreateLlmProxyCommand command, String environmentId) {
        // Providers resolve in command order, and the first one that throws aborts the whole call,
        // so no partially resolved definition is ever returned.
        List<ResolvedProvider> providers = command.providers().stream().map(provider -> resolveProvider(provider, environmentId)).toList();
        // This runs only after every provider resolves, because each entityId exists only once its
        // routing name is derived; two inline providers whose routing names both come out as the
        // same string fail here.
        requireDistinctEndpoints(providers);
        return new ResolvedLlmProxyDefinition(
            command.name(),
            command.version(),
            command.description(),
            command.type(),
            command.entityId(),
            List.copyOf(providers),
            command.entrypointConfig(),
            command.plans(),
            command.tags()
        );
    }

    /**
     * Two providers of one proxy must never resolve to the same deployed name ({@code entityId}).
     *
     * @param providers the resolved providers of one proxy
     */
    private static void requireDistinctEndpoints(List<ResolvedProvider> providers) {
        var names = new HashSet<String>();
        for (var provider : providers) {
            // HashSet.add returns false on a repeat, so the message names the second provider
            // carrying a name, and only the first clash found is reported.
            if (!names.add(provider.entityId())) {
                throw new ValidationDomainException(
                    "Two providers would be deployed under the same name \"" +
                        provider.entityId() +
                        "\"; rename one."
                );
            }
        }
    }

    /**
     * Resolves one provider and rejects it if it references a vault credential.
     *
     * <p>For a managed provider, its own authentication is left out of that check; the rest of it
     * is still checked.
     *
     * @param provider  source provider (managed, catalog or inline)
     * @param environmentId  environment scope
     * @return resolved provider
     */
    private ResolvedProvider resolveProvider(LlmProvider provider, String environmentId) {
        ResolvedProvider resolved = resolveUnchecked(provider, environmentId);
        // A managed provider's authentication comes from the managed resolution and is exempt, so
        // it is replaced with None for the check alone; the returned value is still the original
        // resolved provider with its authentication intact.
        ResolvedProvider effective = provider instanceof LlmProvider.Managed ? withoutAuth(resolved) : resolved;
        if (CredentialReference.isReferencedIn(effective)) {
            throw new ValidationDomainException(
                "Provider \"" +
                    resolved.entityId() +
                    "\" cannot reference a vault credential; add its provider from the inventory instead."
            );
        }
        return resolved;
    }

    /**
     * Returns a copy of the provider without authentication.
     *
     * @param provider the resolved managed provider
     * @return the same provider with no authentication
     */
    private static ResolvedProvider withoutAuth(ResolvedProvider provider) {
        return new ResolvedProvider(
            provider.entityId(),
            provider.format(),
            provider.targetUrl(),
            new LlmProviderAuth.None(),
            provider.models(),
            provider.governance(),
            provider.providerConfiguration()
        );
    }

    private ResolvedProvider resolveUnchecked(LlmProvider provider, String environmentId) {
        // The switch has no default branch, so it compiles only because these three cases cover
        // every permitted provider variant; adding a variant requires a new case here.
        return switch (provider) {
            case LlmProvider.Inline inline -> new ResolvedProvider(
                LlmProviderRoutingName.of(inline),
                inline.provider(),
                inline.target(),
                inline.authentication(),
                inline.models().stream().map(CatalogBackedLlmCatalogResolver::toResolvedModel).toList(),
                inline.governance(),
                inline.providerConfiguration()
            );
            case LlmProvider.Catalog catalog -> resolveCatalogProvider(catalog, environmentId);
            case LlmProvider.Managed managed -> managedResolution.resolve(managed, environmentId);
        };
    }

    private ResolvedProvider resolveCatalogProvider(LlmProvider.Catalog catalog, String environmentId) {
        LlmProviderSourceDef llmDef = sourceResolver.resolve(environmentId, catalog.catalogSourceId());
        // This guard must precede buildAuth, which reads authMethod().type() and switches on it; a
        // null type would otherwise fail there with a NullPointerException instead of this coded
        // error.
        if (llmDef.format() == null || llmDef.authMethod() == null || llmDef.authMethod().type() == null) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_SOURCE_INCOMPLETE,
                "Catalog source " + catalog.catalogSourceId() + " is missing format or authMethod."
            );
        }
        // Authentication is built once per provider from the source definition and shared by all
        // of its models.
        LlmProviderAuth resolvedAuth = buildAuth(llmDef, catalog.credentials());
        // Models keep the request order, and each reference costs one repository lookup.
        var resolvedModels = new ArrayList<ResolvedModel>(catalog.models().size());
        for (LlmProvider.Catalog.Model modelRef : catalog.models()) {
            Model catalogModel = findModel(environmentId, modelRef.catalogId());
            // A model id that exists in the environment but belongs to another catalog source is
            // rejected, so a provider only ever serves models of its own source.
            if (!catalog.catalogSourceId().equals(catalogModel.sourceId())) {
                throw new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                    "Catalog model " + modelRef.catalogId() + " does not belong to source " + catalog.catalogSourceId() + "."
                );
            }
            resolvedModels.add(toResolvedModel(catalogModel, modelRef));
        }
        return new ResolvedProvider(
            LlmProviderRoutingName.of(catalog), llmDef.format(), llmDef.baseUrl(), resolvedAuth, List.copyOf(resolvedModels),
            catalog.governance()
        );
    }

    private Model findModel(String environmentId, UUID modelId) {
        Optional<CatalogItem> item;
        try {
            // Any runtime failure of the repository becomes CatalogUnavailableException, keeping
            // infrastructure faults distinct from bad references; an absent item and an item that
            // is not a Model both end as CATALOG_REFERENCE_NOT_FOUND.
            item = catalogItemRepository.findById(environmentId, modelId);
        } catch (RuntimeException e) {
            throw new CatalogUnavailableException("Catalog item repository failed for " + modelId + ".", e);
        }
        return item
            .filter(Model.class::isInstance)
            .map(Model.class::cast)
            .orElseThrow(
                () ->
                    new InvalidCatalogReferenceException(
                        InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                        "Catalog model " + modelId + " not found."
                    )
            );
    }

    private static LlmProviderAuth buildAuth(LlmProviderSourceDef def, Map<String, String> credentials) {
        AuthMethod.Type type = def.authMethod().type();
        // The secret is read from the credential field mapped to this auth type; it stays null
        // when the type has no such field or the credentials lack that key, and NONE ignores it.
        String secret = LlmProviderCredentialKeys.fieldName(type).map(credentials::get).orElse(null);
        return switch (type) {
            case NONE -> new LlmProviderAuth.None();
            // The header name comes from the source definition, while the key value comes from the
            // command's credentials.
            case API_KEY -> new LlmProviderAuth.ApiKey(def.authMethod().headerName(), secret);
            case BEARER -> new LlmProviderAuth.Bearer(secret);
            case SERVICE_ACCOUNT -> new LlmProviderAuth.ServiceAccount(secret);
        };
    }

    /**
     * A catalog model with no definition gets an empty query name; its prices come from the
     * definition's effective pricing, while aliases and parameter overrides come from the
     * request's model reference.
     */
    private static ResolvedModel toResolvedModel(Model catalogModel, LlmProvider.Catalog.Model ref) {
        ModelDefinition def = catalogModel.definition();
        return new ResolvedModel(
            def == null ? "" : def.queryName(),
            ResolvedModel.Prices.of(ModelDefinitionMapper.toCorePricing(ModelDefinition.effectivePricing(def))),
            ref.aliases(),
            ref.parametersOverride()
        );
    }

    /**
     * Inline models involve no catalog lookup: name, the four prices, aliases and overrides are
     * copied directly from the command.
     */
    private static ResolvedModel toResolvedModel(LlmModel inline) {
        return new ResolvedModel(
            inline.name(),
            new ResolvedModel.Prices(inline.inputPrice(), inline.outputPrice(), inline.cacheReadPrice(), inline.cacheWritePrice()),
            inline.aliases(),
            inline.parametersOverride()
        );
    }
}
