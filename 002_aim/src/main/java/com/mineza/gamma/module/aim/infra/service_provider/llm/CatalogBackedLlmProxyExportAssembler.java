/*
 * Builds the export of one LLM proxy for one environment by mapping each of its providers by kind.
 * Inline providers are copied field by field, with auth, governance and provider configuration
 * turned into export records tagged with strings. Managed providers get a reference from the
 * managed-export domain service. Catalog providers are looked up against the environment's catalog
 * source and items. A lookup that finds nothing, finds a non-model item, or finds a model from
 * another source raises InvalidCatalogReferenceException, and a repository failure raises
 * CatalogUnavailableException.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import com.mineza.gamma.module.aim.catalog.def.Pricing;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderExportDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExportAssemblerPort;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Assembles an {@link LlmProxyExport} from aim's own catalog data (catalog sources + items) plus
 * the proxy's managed-provider refs. Implements {@link LlmProxyExportAssemblerPort}.
 */
@Component
public class CatalogBackedLlmProxyExportAssembler implements LlmProxyExportAssemblerPort {

    private final CatalogItemRepository catalogItemRepository;
    private final LlmProviderSourceResolver sourceResolver;
    private final ManagedLlmProviderExportDomainService managedExport;

    public CatalogBackedLlmProxyExportAssembler(
        CatalogSourceRepository catalogSourceRepository,
        CatalogItemRepository catalogItemRepository,
        ManagedLlmProviderExportDomainService managedExport
    ) {
        this.catalogItemRepository = catalogItemRepository;
        // The resolver is built here from the injected source repository, so this class reads
        // catalog sources only through it.
        this.sourceResolver = new LlmProviderSourceResolver(catalogSourceRepository);
        this.managedExport = managedExport;
    }

    @Override
    public LlmProxyExport assemble(LlmProxyDetail proxy, String environmentId) {
        // The export keeps the proxy's provider order, and an exception from any one provider
        // aborts the whole export.
        var providers = proxy
            .providers()
            .stream()
            .map(provider -> toExportProvider(provider, environmentId))
            .toList();
        return new LlmProxyExport(proxy.entityId(), providers);
    }

    private LlmProxyExport.Provider toExportProvider(LlmProvider provider, String environmentId) {
        // The pattern switch has no default, so it must cover every LlmProvider subtype to
        // compile. A null provider throws NullPointerException because no case null exists.
        return switch (provider) {
            case LlmProvider.Inline inline -> new LlmProxyExport.Provider.Inline(
                inline.entityId(),
                inline.name(),
                inline.provider().getValue(),
                inline.target(),
                toAuth(inline.authentication()),
                inline.models().stream().map(CatalogBackedLlmProxyExportAssembler::toInlineModel).toList(),
                toGovernance(inline.governance()),
                toProviderConfig(inline.providerConfiguration())
            );
            case LlmProvider.Catalog catalog -> toCatalogProvider(catalog, environmentId);
            // Only a reference from refOf is exported for a managed provider, together with each
            // model's name, aliases and parameter overrides and the governance. No auth or target
            // is copied here.
            case LlmProvider.Managed managed -> new LlmProxyExport.Provider.Managed(
                managedExport.refOf(managed.providerId(), environmentId),
                managed
                    .models()
                    .stream()
                    .map(m -> new LlmProxyExport.ManagedModel(m.name(), m.aliases(), m.parametersOverride()))
                    .toList(),
                toGovernance(managed.governance())
            );
        };
    }

    private LlmProxyExport.Provider.Catalog toCatalogProvider(LlmProvider.Catalog catalog, String environmentId) {
        // The source is resolved before any model lookup, so a missing or non-LLM source fails
        // before any model is checked.
        var resolved = sourceResolver.resolveSource(environmentId, catalog.catalogSourceId());
        CatalogSource source = resolved.source();
        LlmProviderSourceDef def = resolved.definition();
        var sourceRef = new LlmProxyExport.SourceRef(
            source.sourceKind(),
            def.name(),
            def.baseUrl(),
            def.format().getValue(),
            new LlmProxyExport.AuthMethod(def.authMethod().type().name(), def.authMethod().headerName())
        );
        var models = catalog
            .models()
            .stream()
            .map(model -> toCatalogModel(environmentId, catalog.catalogSourceId(), model))
            .toList();
        // Credentials that are null or empty are exported as null, so an empty map {} becomes
        // null.
        return new LlmProxyExport.Provider.Catalog(sourceRef, nullIfEmpty(catalog.credentials()), models, toGovernance(catalog.governance()));
    }

    private LlmProxyExport.CatalogModel toCatalogModel(String environmentId, UUID sourceId, LlmProvider.Catalog.Model ref) {
        CatalogItem item;
        // Items are looked up by catalogId within the environment only. The check that the item
        // belongs to this provider's source happens below.
        try {
            item = catalogItemRepository
                .findById(environmentId, ref.catalogId())
                .orElseThrow(() ->
                    new InvalidCatalogReferenceException(
                        InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                        "Catalog model " + ref.catalogId() + " not found."
                    )
                );
        } catch (InvalidCatalogReferenceException e) {
            // The not-found exception from orElseThrow is rethrown unchanged, so the broader catch
            // below wraps only other repository failures as CatalogUnavailableException.
            throw e;
        } catch (RuntimeException e) {
            throw new CatalogUnavailableException("Catalog item repository failed for " + ref.catalogId() + ".", e);
        }
        // An item that exists but is not a Model is reported with the same NOT_FOUND code as a
        // missing one.
        if (!(item instanceof Model model)) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                "Catalog item " + ref.catalogId() + " is not a model."
            );
        }
        // The model must belong to the provider's source. For example, a reference under source A
        // to a model whose sourceId is B fails with CATALOG_REFERENCE_MISMATCH.
        if (!model.sourceId().equals(sourceId)) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                "Catalog model " + ref.catalogId() + " does not belong to source " + sourceId + "."
            );
        }
        ModelDefinition mdef = model.definition();
        var modelDef = new LlmProxyExport.ModelDef(
            mdef.name(),
            mdef.family(),
            mdef.contextWindow(),
            mdef.capabilities(),
            toPricing(mdef.pricing())
        );
        // Slug, query name and definition come from the catalog, while aliases and parameter
        // overrides come from the proxy's own model reference.
        return new LlmProxyExport.CatalogModel(
            model.slug(),
            mdef.queryName(),
            modelDef,
            ref.aliases(),
            ref.parametersOverride()
        );
    }

    private static LlmProxyExport.ProviderConfig toProviderConfig(ProviderConfiguration configuration) {
        return switch (configuration) {
            // A provider without configuration exports a null config, and VertexAi is the only
            // configured kind mapped.
            case null -> null;
            case ProviderConfiguration.VertexAi vertexAi -> new LlmProxyExport.ProviderConfig(
                "VERTEX_AI",
                vertexAi.projectId(),
                vertexAi.location(),
                vertexAi.publisher().name()
            );
        };
    }

    private static LlmProxyExport.Auth toAuth(LlmProviderAuth auth) {
        return switch (auth) {
            // Each auth kind gets a fixed type tag. Only API_KEY carries a header name, and the
            // secret value is copied into the export as it is.
            case LlmProviderAuth.None ignored -> new LlmProxyExport.Auth("NONE", null, null);
            case LlmProviderAuth.ApiKey apiKey -> new LlmProxyExport.Auth("API_KEY", apiKey.headerName(), apiKey.apiKey());
            case LlmProviderAuth.Bearer bearer -> new LlmProxyExport.Auth("BEARER", null, bearer.bearer());
            case LlmProviderAuth.ServiceAccount sa -> new LlmProxyExport.Auth("SERVICE_ACCOUNT", null, sa.serviceAccountKey());
        };
    }

    /**
     * Inline models carry their prices directly from the proxy, unlike catalog models, whose
     * pricing comes from the catalog definition.
     */
    private static LlmProxyExport.InlineModel toInlineModel(LlmModel model) {
        return new LlmProxyExport.InlineModel(
            model.name(),
            model.aliases(),
            model.parametersOverride(),
            model.inputPrice(),
            model.outputPrice(),
            model.cacheReadPrice(),
            model.cacheWritePrice()
        );
    }

    /**
     * There is no case null, so a null governance throws NullPointerException. RegisteredOnly
     * exports a null glob, and AcceptUnregistered always exports aliasOnly as false.
     */
    private static LlmProxyExport.Governance toGovernance(ModelGovernance governance) {
        return switch (governance) {
            case ModelGovernance.RegisteredOnly registeredOnly -> new LlmProxyExport.Governance(
                "REGISTERED_ONLY",
                registeredOnly.prefixPolicy().name(),
                registeredOnly.aliasOnly(),
                null
            );
            case ModelGovernance.AcceptUnregistered acceptUnregistered -> new LlmProxyExport.Governance(
                "ACCEPT_UNREGISTERED",
                acceptUnregistered.prefixPolicy().name(),
                false,
                acceptUnregistered.glob()
            );
        };
    }

    /**
     * Missing catalog pricing is exported as null rather than as zero prices.
     */
    private static LlmProxyExport.Pricing toPricing(Pricing pricing) {
        return pricing == null
            ? null
            : new LlmProxyExport.Pricing(
                pricing.inputPer1M(),
                pricing.outputPer1M(),
                pricing.cacheReadPer1M(),
                pricing.cacheWritePer1M(),
                pricing.currency()
            );
    }

    private static Map<String, String> nullIfEmpty(Map<String, String> credentials) {
        return credentials == null || credentials.isEmpty() ? null : credentials;
    }
}
