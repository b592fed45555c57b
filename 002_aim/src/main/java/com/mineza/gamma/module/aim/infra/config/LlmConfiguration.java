/*
 * Spring configuration that builds the LLM proxy feature's object graph. It wraps platform
 * services into port adapters, then builds two proxy repositories, then the domain services that
 * combine them, and finally the use cases. Every bean is built through its constructor, and Spring
 * matches parameters by type, so the order of methods in the file does not matter. Circular
 * constructor dependencies would stop startup. Reads go through one lookup domain service. Writes
 * share one APIM writer adapter and the Mongo-backed repository. The repository and the upgrader
 * both start from the same "managementMongoTemplate" bean.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyFlowsWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyProvidersWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.CatalogProviderSchemaPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmAnalyticsPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmCatalogResolverPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmConnectorSchemaPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchPort;
import com.mineza.gamma.module.aim.core.llm.use_case.CreateLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetCatalogProviderSchemaUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyConfigurationSchemaUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyFlowsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyStatsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ListLlmProxiesUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ListLlmProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFlowsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyProvidersUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.VerifyLlmProxyEntityIdUseCase;
import com.mineza.gamma.module.aim.core.shared.port.service_provider.ApiAccessControlPort;
import com.mineza.gamma.module.aim.infra.repository.llm.ApiBackedLlmProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.llm.MongoLlmProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.llm.converter.LlmProxyPlanSecurityReadConverter;
import com.mineza.gamma.module.aim.infra.repository.llm.converter.LlmProxyPlanSecurityWriteConverter;
import com.mineza.gamma.module.aim.infra.service_provider.ApiAuthorizationServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.ApiPrimaryOwnerServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.ApiSearchServiceLlmProxyProvider;
import com.mineza.gamma.module.aim.infra.service_provider.PlanQueryServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.llm.AnalyticsBackedLlmAnalyticsPort;
import com.mineza.gamma.module.aim.infra.service_provider.llm.ApimLlmConnectorSchemaProvider;
import com.mineza.gamma.module.aim.infra.service_provider.llm.ApimLlmProxyWriter;
import com.mineza.gamma.module.aim.infra.service_provider.llm.CatalogBackedLlmCatalogResolver;
import com.mineza.gamma.module.aim.infra.service_provider.llm.ComposedCatalogProviderSchemaProvider;
import com.mineza.gamma.module.aim.infra.upgrade.LlmProxyEntityIdUpgrader;

import io.gravitee.apim.core.analytics_engine.use_case.ComputeFacetsUseCase;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.api.use_case.GetApiDefinitionUseCase;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.apim.core.plan.use_case.GetPlansUseCase;
import io.gravitee.apim.core.plan.use_case.UpdatePlanUseCase;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import io.gravitee.rest.api.service.v4.EndpointConnectorPluginService;
import io.gravitee.rest.api.service.v4.EntrypointConnectorPluginService;
import io.gravitee.rest.api.service.v4.PlanService;

import java.time.Clock;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

/**
 * LLM Proxy feature wiring: repositories, service-provider adapters, domain services and use cases.
 */
@Configuration
public class LlmConfiguration {

    /**
     * Repository port backed by the platform's API storage and API definition use case. Only the
     * adoption and lookup domain services consume it.
     */
    @Bean
    public ApimLlmProxyRepository apimLlmProxyRepository(
        ApiRepository apiRepository,
        ApiCrudService apiCrudService,
        GetApiDefinitionUseCase getApiDefinitionUseCase,
        ObjectMapper objectMapper
    ) {
        return new ApiBackedLlmProxyRepository(apiRepository, apiCrudService, getApiDefinitionUseCase, objectMapper);
    }

    /**
     * This one repository instance is shared by the adoption, lookup, write, plan-write and
     * providers-write domain services and by the entity-id verification use case. The qualifier is
     * needed because more than one MongoOperations bean may exist; without it injection would be
     * ambiguous.
     */
    @Bean
    public LlmProxyRepository llmProxyRepository(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
        ApplicationContext applicationContext
    ) {
        // Build a plugin-private template on the shared template's database factory, with its own
        // converter carrying the plan-security read/write conversions.
        MongoDatabaseFactory dbFactory = ((MongoTemplate) sharedTemplate).getMongoDatabaseFactory();
        // Wrapping the two converters in MongoCustomConversions lets Spring Data register them for
        // conversion and also derive which types count as simple, that is, not mapped as nested
        // entities.
        MongoCustomConversions converters = new MongoCustomConversions(
            List.of(new LlmProxyPlanSecurityWriteConverter(), new LlmProxyPlanSecurityReadConverter())
        );
        MongoMappingContext mappingContext = new MongoMappingContext();
        // The mapping context must use the same simple-type holder as the conversions. Otherwise
        // it would treat converted types as entities and inspect their properties instead of
        // deferring to the converters.
        mappingContext.setSimpleTypeHolder(converters.getSimpleTypeHolder());
        mappingContext.setApplicationContext(applicationContext);
        // Objects created with new are not Spring-managed, so lifecycle callbacks such as
        // afterPropertiesSet do not run by themselves and must be invoked here by hand once the
        // context is configured.
        mappingContext.afterPropertiesSet();
        // The DBRef resolver is built on the same database factory, so any references resolve
        // against the same database as the documents themselves.
        MappingMongoConverter converter = new MappingMongoConverter(new DefaultDbRefResolver(dbFactory), mappingContext);
        // Custom conversions must be set before afterPropertiesSet below, which registers them
        // into the converter's conversion service. Setting them afterwards would leave them
        // unregistered.
        converter.setCustomConversions(converters);
        converter.setApplicationContext(applicationContext);
        converter.afterPropertiesSet();
        // The new template shares the database factory, and therefore the database, with the
        // shared template but not its converter. The extra conversions stay private to this
        // repository and do not affect other users of the shared template.
        MongoTemplate pluginTemplate = new MongoTemplate(dbFactory, converter);
        // A UTC system clock is injected rather than read statically inside the repository, so the
        // time source stays a constructor argument.
        return new MongoLlmProxyRepository(pluginTemplate, Clock.systemUTC());
    }

    /* ─── Cross-module service_provider adapters ─── */

    @Bean
    public ApiAccessControlPort apiAccessControlPort(ApiAuthorizationService apiAuthorizationService) {
        // Adapts the platform's authorization service to the access-control port. In this
        // configuration only the lookup domain service consumes it.
        return new ApiAuthorizationServiceProvider(apiAuthorizationService);
    }

    @Bean
    public LlmProxySearchPort llmProxySearchPort(ApiSearchService apiSearchService, ObjectMapper objectMapper) {
        // Search adapter that also takes the shared ObjectMapper. Only the lookup domain service
        // uses it.
        return new ApiSearchServiceLlmProxyProvider(apiSearchService, objectMapper);
    }

    @Bean
    public LlmProxyPlanQueryPort llmProxyPlanQueryPort(
        PlanQueryService planQueryService,
        FlowCrudService flowCrudService,
        ObjectMapper objectMapper
    ) {
        // Plan query adapter that combines plan queries with flow storage. Only the lookup domain
        // service depends on it here.
        return new PlanQueryServiceProvider(planQueryService, flowCrudService, objectMapper);
    }

    @Bean
    public LlmProxyPrimaryOwnerPort llmProxyPrimaryOwnerPort(ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService) {
        // Primary-owner adapter. Its only consumer in this file is GetLlmProxyUseCase.
        return new ApiPrimaryOwnerServiceProvider(apiPrimaryOwnerDomainService);
    }

    @Bean
    public LlmAnalyticsPort llmAnalyticsPort(ComputeFacetsUseCase computeFacetsUseCase) {
        // Analytics adapter over the facet computation use case. It is shared by the list and
        // stats use cases.
        return new AnalyticsBackedLlmAnalyticsPort(computeFacetsUseCase);
    }

    /* ─── Domain services ─── */

    @Bean
    public LlmProxyAdoptionDomainService llmProxyAdoptionDomainService(
        ApimLlmProxyRepository apimLlmProxyRepository,
        LlmProxyRepository llmProxyRepository
    ) {
        // Combines the platform-backed and Mongo-backed repositories. Its only consumer here is
        // UpdateLlmProxyProvidersUseCase.
        return new LlmProxyAdoptionDomainService(apimLlmProxyRepository, llmProxyRepository);
    }

    @Bean
    public LlmProxyLookupDomainService llmProxyLookupDomainService(
        ApimLlmProxyRepository apimLlmProxyRepository,
        LlmProxyRepository llmProxyRepository,
        LlmProxyPlanQueryPort llmProxyPlanQueryPort,
        ApiAccessControlPort apiAccessControlPort,
        LlmProxySearchPort llmProxySearchPort
    ) {
        // Read hub of the feature. It is injected into five read use cases, into
        // LlmCreatePlanUseCase and into the flows write domain service, so a change to its
        // constructor affects all of them.
        return new LlmProxyLookupDomainService(
            apimLlmProxyRepository,
            llmProxyRepository,
            llmProxyPlanQueryPort,
            apiAccessControlPort,
            llmProxySearchPort
        );
    }

    /* ─── Use cases ─── */

    @Bean
    public ListLlmProxiesUseCase listLlmProxiesUseCase(
        LlmProxyLookupDomainService llmProxyLookupDomainService,
        LlmAnalyticsPort llmAnalyticsPort
    ) {
        // Listing pairs the lookup service with analytics, the same pair used by the stats use
        // case.
        return new ListLlmProxiesUseCase(llmProxyLookupDomainService, llmAnalyticsPort);
    }

    @Bean
    public GetLlmProxyUseCase getLlmProxyUseCase(
        LlmProxyLookupDomainService llmProxyLookupDomainService,
        LlmProxyPrimaryOwnerPort llmProxyPrimaryOwnerPort
    ) {
        // The single-proxy read adds primary-owner resolution on top of the lookup.
        return new GetLlmProxyUseCase(llmProxyLookupDomainService, llmProxyPrimaryOwnerPort);
    }

    @Bean
    public GetLlmProxyStatsUseCase getLlmProxyStatsUseCase(
        LlmProxyLookupDomainService llmProxyLookupDomainService,
        LlmAnalyticsPort llmAnalyticsPort
    ) {
        // The stats use case depends on the lookup service and the analytics port only.
        return new GetLlmProxyStatsUseCase(llmProxyLookupDomainService, llmAnalyticsPort);
    }

    @Bean
    public ListLlmProxyPlansUseCase listLlmProxyPlansUseCase(LlmProxyLookupDomainService llmProxyLookupDomainService) {
        // Plan listing depends on the lookup service only.
        return new ListLlmProxyPlansUseCase(llmProxyLookupDomainService);
    }

    @Bean
    public GetLlmProxyFlowsUseCase getLlmProxyFlowsUseCase(LlmProxyLookupDomainService llmProxyLookupDomainService) {
        // Flow reads depend on the lookup service only, while flow writes go through
        // LlmProxyFlowsWriteDomainService.
        return new GetLlmProxyFlowsUseCase(llmProxyLookupDomainService);
    }

    /* ─── Write path ─── */

    @Bean
    public LlmProxyApimWriterPort llmProxyApimWriter(
        CreateHttpApiUseCase createHttpApiUseCase,
        CreatePlanUseCase apimCreatePlanUseCase,
        ApiService apiService,
        ApiSearchService apiSearchService,
        ApiStateService apiStateService,
        ApiCrudService apiCrudService,
        UpdateApiDomainService updateApiDomainService,
        PlanService planService,
        GetPlansUseCase getPlansUseCase,
        UpdatePlanUseCase updatePlanUseCase,
        ObjectMapper objectMapper
    ) {
        // The single writer adapter is shared by four domain services: write, plan write,
        // providers write and flows write. The CreatePlanUseCase parameter is resolved by type to
        // the platform's plan use case, not to LlmCreatePlanUseCase, which is a different type.
        return new ApimLlmProxyWriter(
            createHttpApiUseCase,
            apimCreatePlanUseCase,
            apiService,
            apiSearchService,
            apiStateService,
            apiCrudService,
            updateApiDomainService,
            planService,
            getPlansUseCase,
            updatePlanUseCase,
            objectMapper
        );
    }

    @Bean
    public LlmCatalogResolverPort llmCatalogResolverPort(
        CatalogItemRepository catalogItemRepository,
        CatalogSourceRepository catalogSourceRepository
    ) {
        // Catalog resolver built on the two catalog repositories. It is used by the create-path
        // and providers-update domain services.
        return new CatalogBackedLlmCatalogResolver(catalogItemRepository, catalogSourceRepository);
    }

    /**
     * Depends on the plan-write domain service declared further down. Spring builds that bean
     * first, since constructor parameters are resolved by type before this method runs.
     */
    @Bean
    public LlmProxyWriteDomainService llmProxyWriteDomainService(
        LlmProxyApimWriterPort llmProxyApimWriter,
        LlmProxyPlanWriteDomainService llmProxyPlanWriteDomainService,
        LlmProxyRepository llmProxyRepository,
        LlmCatalogResolverPort llmCatalogResolverPort
    ) {
        return new LlmProxyWriteDomainService(
            llmProxyApimWriter,
            llmProxyPlanWriteDomainService,
            llmProxyRepository,
            llmCatalogResolverPort
        );
    }

    @Bean
    public LlmProxyPlanWriteDomainService llmProxyPlanWriteDomainService(
        LlmProxyApimWriterPort llmProxyApimWriter,
        LlmProxyRepository llmProxyRepository
    ) {
        // Plan-write service shared by the proxy-creation service and LlmCreatePlanUseCase, so
        // plan creation logic has one instance for both paths.
        return new LlmProxyPlanWriteDomainService(llmProxyApimWriter, llmProxyRepository);
    }

    @Bean
    public LlmProxyProvidersWriteDomainService llmProxyProvidersWriteDomainService(
        LlmProxyApimWriterPort llmProxyApimWriter,
        LlmProxyRepository llmProxyRepository,
        LlmCatalogResolverPort llmCatalogResolverPort
    ) {
        // Takes the same writer, repository and catalog resolver as the main write service, but no
        // plan-write service.
        return new LlmProxyProvidersWriteDomainService(llmProxyApimWriter, llmProxyRepository, llmCatalogResolverPort);
    }

    @Bean
    public CreateLlmProxyUseCase createLlmProxyUseCase(LlmProxyWriteDomainService llmProxyWriteDomainService) {
        // Creation delegates entirely to the write domain service.
        return new CreateLlmProxyUseCase(llmProxyWriteDomainService);
    }

    @Bean
    public LlmCreatePlanUseCase llmCreatePlanUseCase(
        LlmProxyLookupDomainService llmProxyLookupDomainService,
        LlmProxyPlanWriteDomainService llmProxyPlanWriteDomainService
    ) {
        // Plan creation first needs the lookup service and then the plan-write service.
        return new LlmCreatePlanUseCase(llmProxyLookupDomainService, llmProxyPlanWriteDomainService);
    }

    @Bean
    public LlmProxyFlowsWriteDomainService llmProxyFlowsWriteDomainService(
        LlmProxyLookupDomainService llmProxyLookupDomainService,
        LlmProxyApimWriterPort llmProxyApimWriter
    ) {
        // The flows writer takes the lookup service rather than a repository, so flow updates read
        // proxies through the same path as flow reads.
        return new LlmProxyFlowsWriteDomainService(llmProxyLookupDomainService, llmProxyApimWriter);
    }

    @Bean
    public UpdateLlmProxyFlowsUseCase updateLlmProxyFlowsUseCase(
        LlmProxyFlowsWriteDomainService llmProxyFlowsWriteDomainService
    ) {
        // Flow updates delegate to the flows write domain service alone.
        return new UpdateLlmProxyFlowsUseCase(llmProxyFlowsWriteDomainService);
    }

    @Bean
    public UpdateLlmProxyProvidersUseCase updateLlmProxyProvidersUseCase(
        LlmProxyAdoptionDomainService llmProxyAdoptionDomainService,
        LlmProxyProvidersWriteDomainService llmProxyProvidersWriteDomainService
    ) {
        // Provider updates combine the adoption service with the providers-write service.
        return new UpdateLlmProxyProvidersUseCase(llmProxyAdoptionDomainService, llmProxyProvidersWriteDomainService);
    }

    @Bean
    public VerifyLlmProxyEntityIdUseCase verifyLlmProxyEntityIdUseCase(LlmProxyRepository llmProxyRepository) {
        // Entity-id verification reads the Mongo-backed repository directly, bypassing the lookup
        // service.
        return new VerifyLlmProxyEntityIdUseCase(llmProxyRepository);
    }

    /* ─── Connector-schema wiring ─── */

    @Bean
    public LlmConnectorSchemaPort llmConnectorSchemaPort(
        EndpointConnectorPluginService endpointConnectorPluginService,
        EntrypointConnectorPluginService entrypointConnectorPluginService
    ) {
        // Connector schemas come from both the endpoint and the entrypoint connector plugin
        // services.
        return new ApimLlmConnectorSchemaProvider(endpointConnectorPluginService, entrypointConnectorPluginService);
    }

    @Bean
    public GetLlmProxyConfigurationSchemaUseCase getLlmProxyConfigurationSchemaUseCase(
        LlmConnectorSchemaPort llmConnectorSchemaPort
    ) {
        // The configuration-schema use case depends only on the connector-schema port.
        return new GetLlmProxyConfigurationSchemaUseCase(llmConnectorSchemaPort);
    }

    /* ─── Catalog-source configuration schema ─── */

    @Bean
    public CatalogProviderSchemaPort catalogProviderSchemaPort(
        CatalogSourceRepository catalogSourceRepository,
        EndpointConnectorPluginService endpointConnectorPluginService,
        ObjectMapper objectMapper
    ) {
        // The catalog provider schema is composed from catalog sources and endpoint connector
        // plugins, with the shared ObjectMapper for JSON handling.
        return new ComposedCatalogProviderSchemaProvider(
            catalogSourceRepository,
            endpointConnectorPluginService,
            objectMapper
        );
    }

    @Bean
    public GetCatalogProviderSchemaUseCase getCatalogProviderSchemaUseCase(CatalogProviderSchemaPort catalogProviderSchemaPort) {
        // Exposes the composed catalog provider schema through a use case.
        return new GetCatalogProviderSchemaUseCase(catalogProviderSchemaPort);
    }

    /* ─── Upgrade ─── */

    @Bean
    public LlmProxyEntityIdUpgrader llmProxyEntityIdUpgrader(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate
    ) {
        // The upgrader receives the shared management template itself, not the private template
        // built in llmProxyRepository. It therefore works without the custom conversions
        // registered there.
        return new LlmProxyEntityIdUpgrader(sharedTemplate);
    }
}
