/*
 * Builds the object graph for MCP proxy and MCP studio management. Services from the host API
 * management platform are wrapped in adapters that implement the module's ports; those ports feed
 * domain services, and the domain services feed the use cases. Spring resolves each @Bean method's
 * parameters by type, so the order of declaration does not matter. Each bean is created once and
 * shared by every consumer. Every use case here receives the same proxy lookup domain service. One
 * Mongo-backed proxy repository and one UTC clock are likewise shared wherever they appear as
 * parameters.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpConnectionUrlDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyDeleteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioSpecificationEnrichmentDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpScopePort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApiEntrypointLookupPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.CatalogLookupPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpAnalyticsPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpApiAccessControlPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxySearchPort;
import com.mineza.gamma.module.aim.core.mcp.use_case.CreateMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.CreateMcpStudioUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.DeleteMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpProxyStatsUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxiesUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpClosePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProxyConnectionUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpStudioFgaUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpStudioSpecificationUseCase;
import com.mineza.gamma.module.aim.infra.repository.mcp.ApiBackedMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.mcp.MongoMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.service_provider.AmMcpAuthProvisioningService;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkClientFactory;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkMcpServerClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkScopeClient;
import com.mineza.gamma.module.aim.infra.service_provider.ApiSearchServiceMcpProxyProvider;
import com.mineza.gamma.module.aim.infra.service_provider.ApimEntrypointGatewayUrlResolver;
import com.mineza.gamma.module.aim.infra.service_provider.McpApiAuthorizationServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.McpPrimaryOwnerServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.catalog.CatalogLookupAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.AnalyticsBackedMcpAnalyticsPort;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.ApiEntrypointLookupServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.ApimMcpProxyWriter;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.ApimMcpStudioWriter;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.PlanQueryServiceMcpPlanQuery;

import io.gravitee.apim.core.analytics_engine.use_case.ComputeFacetsUseCase;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.api.use_case.GetExposedEntrypointsUseCase;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.rest.api.service.ParameterService;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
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
 * Wires the MCP service providers, repositories, domain services and use cases into the
 * plugin's Spring context.
 */
@Configuration
public class McpConfiguration {

    /**
     * Adapter over the platform ParameterService. This single instance feeds both the connection
     * URL domain service and AM auth provisioning, so both get gateway URLs from the same
     * resolver.
     */
    @Bean
    public ApimGatewayUrlPort apimGatewayUrlPort(ParameterService parameterService) {
        return new ApimEntrypointGatewayUrlResolver(parameterService);
    }

    /**
     * One UTC system clock shared by CreateMcpProxyUseCase, CreateMcpStudioUseCase and
     * UpdateMcpStudioSpecificationUseCase. Replacing this bean changes the time source for all
     * three at once.
     */
    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    /**
     * Proxy repository backed by the platform ApiRepository, with the shared Jackson ObjectMapper
     * for JSON. Its only consumer here is the lookup domain service, which pairs it with the Mongo
     * repository declared below.
     */
    @Bean
    public ApimMcpProxyRepository apimMcpProxyRepository(ApiRepository apiRepository, ObjectMapper objectMapper) {
        return new ApiBackedMcpProxyRepository(apiRepository, objectMapper);
    }

    /**
     * Plan query adapter that combines the platform plan query service with the flow CRUD service.
     * Only the lookup domain service consumes it.
     */
    @Bean
    public McpProxyPlanQueryPort mcpProxyPlanQueryPort(
        PlanQueryService planQueryService,
        FlowCrudService flowCrudService,
        ObjectMapper objectMapper
    ) {
        return new PlanQueryServiceMcpPlanQuery(planQueryService, flowCrudService, objectMapper);
    }

    /**
     * Depends only on the gateway URL port. The lookup domain service is its sole consumer in this
     * class.
     */
    @Bean
    public McpConnectionUrlDomainService mcpConnectionUrlDomainService(ApimGatewayUrlPort apimGatewayUrlPort) {
        return new McpConnectionUrlDomainService(apimGatewayUrlPort);
    }

    /**
     * Search adapter over the platform ApiSearchService, consumed only by the lookup domain
     * service.
     */
    @Bean
    public McpProxySearchPort mcpProxySearchPort(ApiSearchService apiSearchService) {
        return new ApiSearchServiceMcpProxyProvider(apiSearchService);
    }

    /**
     * Central read service that combines both proxy repositories (platform-backed and
     * Mongo-backed) with access control, plan queries, connection URLs and search. All thirteen
     * use cases in this class receive this same instance, so a change in its behaviour reaches
     * every one of them.
     */
    @Bean
    public McpProxyLookupDomainService mcpProxyLookupDomainService(
        ApimMcpProxyRepository apimMcpProxyRepository,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        McpApiAccessControlPort mcpApiAccessControlPort,
        McpProxyPlanQueryPort mcpProxyPlanQueryPort,
        McpConnectionUrlDomainService mcpConnectionUrlDomainService,
        McpProxySearchPort mcpProxySearchPort
    ) {
        return new McpProxyLookupDomainService(apimMcpProxyRepository, gammaMcpProxyRepository, mcpApiAccessControlPort, mcpProxyPlanQueryPort, mcpConnectionUrlDomainService, mcpProxySearchPort);
    }

    /**
     * Mongo repository for the module's own MCP proxy records. It uses the same database factory
     * as the managementMongoTemplate bean but a separate converter. Custom conversions registered
     * on that shared template therefore do not apply to documents handled here.
     */
    @Bean
    public GammaMcpProxyRepository gammaMcpProxyRepository(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
        ApplicationContext applicationContext
    ) {
        // The qualifier selects the bean named managementMongoTemplate, and that bean must
        // actually be a MongoTemplate. If it is not, this cast throws ClassCastException and the
        // bean cannot be created.
        MongoDatabaseFactory dbFactory = ((MongoTemplate) sharedTemplate).getMongoDatabaseFactory();
        // Builds a dedicated template on the shared database factory, with its own mapping
        // context and a converter that has no custom conversions.
        MongoCustomConversions customConversions = new MongoCustomConversions(List.of());

        // The mapping context and the converter are local objects, not Spring beans. Their
        // lifecycle steps, setting the application context and calling afterPropertiesSet, are
        // therefore invoked by hand below.
        MongoMappingContext mappingContext = new MongoMappingContext();
        // Both this context and the converter take their types from the same conversions object.
        // That keeps them in agreement about which types are stored as plain values rather than
        // mapped as entities.
        mappingContext.setSimpleTypeHolder(customConversions.getSimpleTypeHolder());
        mappingContext.setApplicationContext(applicationContext);
        // Must run after the setters above. No initial entity set is given, so entity metadata is
        // built when a type is first used.
        mappingContext.afterPropertiesSet();

        // DBRef references are resolved through the same database factory that the new template
        // uses.
        MappingMongoConverter converter = new MappingMongoConverter(
            new DefaultDbRefResolver(dbFactory),
            mappingContext
        );
        // Custom conversions must be set before afterPropertiesSet, because that call is where the
        // converter registers them. The empty list leaves only the default conversions that
        // MongoCustomConversions adds for the store.
        converter.setCustomConversions(customConversions);
        // As with the mapping context, the application context is passed in by hand because the
        // converter is not a managed bean.
        converter.setApplicationContext(applicationContext);
        converter.afterPropertiesSet();

        // Only the repository is exposed as a bean. The template, converter and mapping context
        // stay private to it, so other Mongo users in the context are unaffected.
        return new MongoMcpProxyRepository(new MongoTemplate(dbFactory, converter));
    }

    /**
     * Write adapter built from eight platform API and plan services. The studio writer below is
     * built from exactly the same set. This one instance serves the proxy write, plan write and
     * delete domain services and the connection update use case.
     */
    @Bean
    public ApimMcpWriterPort apimMcpWriterPort(
        CreateHttpApiUseCase createHttpApiUseCase,
        CreatePlanUseCase createPlanUseCase,
        ApiService apiService,
        ApiStateService apiStateService,
        ApiCrudService apiCrudService,
        UpdateApiDomainService updateApiDomainService,
        PlanService planService,
        ObjectMapper objectMapper
    ) {
        return new ApimMcpProxyWriter(createHttpApiUseCase, createPlanUseCase, apiService, apiStateService, apiCrudService, updateApiDomainService, planService, objectMapper);
    }

    /**
     * Scope adapter over the AM SDK client factory. The same factory instance also backs the MCP
     * server client that auth provisioning creates.
     */
    @Bean
    public AmMcpScopePort amMcpScopePort(AmSdkClientFactory amSdkClientFactory) {
        return new AmSdkScopeClient(amSdkClientFactory);
    }

    /**
     * The qualifier picks the AmConnectionRepository bean named aimAmConnectionRepository. This
     * matters when the context holds more than one bean of that type. The gateway URL port passed
     * in is the same instance the connection URL service uses.
     */
    @Bean
    public AmMcpAuthProvisioningPort amMcpAuthProvisioningPort(
        @Qualifier("aimAmConnectionRepository") AmConnectionRepository amConnectionRepository,
        AmDirectoryClient amDirectoryClient,
        AmSdkClientFactory amSdkClientFactory,
        AmMcpScopePort amMcpScopePort,
        ApimGatewayUrlPort apimGatewayUrlPort
    ) {
        // The MCP server client is created inline rather than declared as a bean. This
        // provisioning service therefore owns the only instance, and nothing else can inject it.
        // Provisioning itself is shared by the proxy write, studio write and delete domain
        // services.
        return new AmMcpAuthProvisioningService(
            amConnectionRepository,
            amDirectoryClient,
            new AmSdkMcpServerClient(amSdkClientFactory),
            amMcpScopePort,
            apimGatewayUrlPort
        );
    }

    /**
     * Proxy creation path. It depends on the plan write domain service declared after it, which
     * Spring resolves regardless of declaration order. Its only consumer here is
     * CreateMcpProxyUseCase.
     */
    @Bean
    public McpProxyWriteDomainService mcpProxyWriteDomainService(
        ApimMcpWriterPort apimMcpWriterPort,
        McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        AmMcpAuthProvisioningPort amMcpAuthProvisioningPort
    ) {
        return new McpProxyWriteDomainService(apimMcpWriterPort, mcpProxyPlanWriteDomainService, gammaMcpProxyRepository, amMcpAuthProvisioningPort);
    }

    /**
     * A single plan write instance serves the proxy write and studio write domain services and the
     * create, publish and close plan use cases.
     */
    @Bean
    public McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService(
        ApimMcpWriterPort apimMcpWriterPort,
        GammaMcpProxyRepository gammaMcpProxyRepository
    ) {
        return new McpProxyPlanWriteDomainService(apimMcpWriterPort, gammaMcpProxyRepository);
    }

    /**
     * Access control adapter over ApiAuthorizationService, used only by the lookup domain service.
     */
    @Bean
    public McpApiAccessControlPort mcpApiAccessControlPort(ApiAuthorizationService apiAuthorizationService) {
        return new McpApiAuthorizationServiceProvider(apiAuthorizationService);
    }

    /**
     * Primary owner adapter whose only consumer in this class is GetMcpProxyUseCase.
     */
    @Bean
    public McpProxyPrimaryOwnerPort mcpProxyPrimaryOwnerPort(ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService) {
        return new McpPrimaryOwnerServiceProvider(apiPrimaryOwnerDomainService);
    }

    /**
     * Analytics adapter over the platform facet computation use case. Only GetMcpProxyStatsUseCase
     * uses it.
     */
    @Bean
    public McpAnalyticsPort mcpAnalyticsPort(ComputeFacetsUseCase computeFacetsUseCase) {
        return new AnalyticsBackedMcpAnalyticsPort(computeFacetsUseCase);
    }

    /**
     * Takes the same writer, Mongo repository and auth provisioning instances that the proxy write
     * path uses.
     */
    @Bean
    public McpProxyDeleteDomainService mcpProxyDeleteDomainService(
        ApimMcpWriterPort apimMcpWriterPort,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        AmMcpAuthProvisioningPort amMcpAuthProvisioningPort
    ) {
        return new McpProxyDeleteDomainService(apimMcpWriterPort, gammaMcpProxyRepository, amMcpAuthProvisioningPort);
    }

    /**
     * DeleteMcpProxyUseCase is the delete domain service's only consumer.
     */
    @Bean
    public DeleteMcpProxyUseCase deleteMcpProxyUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService, McpProxyDeleteDomainService mcpProxyDeleteDomainService) {
        return new DeleteMcpProxyUseCase(mcpProxyLookupDomainService, mcpProxyDeleteDomainService);
    }

    /**
     * Combines the write and lookup services with the shared clock.
     */
    @Bean
    public CreateMcpProxyUseCase createMcpProxyUseCase(McpProxyWriteDomainService mcpProxyWriteDomainService, McpProxyLookupDomainService mcpProxyLookupDomainService, Clock clock) {
        return new CreateMcpProxyUseCase(mcpProxyWriteDomainService, mcpProxyLookupDomainService, clock);
    }

    /**
     * The create, publish and close plan use cases have identical dependencies: the lookup service
     * and the single plan write service.
     */
    @Bean
    public McpCreatePlanUseCase mcpCreatePlanUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService, McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService) {
        return new McpCreatePlanUseCase(mcpProxyLookupDomainService, mcpProxyPlanWriteDomainService);
    }

    @Bean
    public McpPublishPlanUseCase mcpPublishPlanUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService, McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService) {
        return new McpPublishPlanUseCase(mcpProxyLookupDomainService, mcpProxyPlanWriteDomainService);
    }

    @Bean
    public McpClosePlanUseCase mcpClosePlanUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService, McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService) {
        return new McpClosePlanUseCase(mcpProxyLookupDomainService, mcpProxyPlanWriteDomainService);
    }

    /**
     * Needs only the lookup service, as does ListMcpProxyPlansUseCase below.
     */
    @Bean
    public ListMcpProxiesUseCase listMcpProxiesUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService) {
        return new ListMcpProxiesUseCase(mcpProxyLookupDomainService);
    }

    /**
     * The only use case here that also receives the primary owner port.
     */
    @Bean
    public GetMcpProxyUseCase getMcpProxyUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService, McpProxyPrimaryOwnerPort mcpProxyPrimaryOwnerPort) {
        return new GetMcpProxyUseCase(mcpProxyLookupDomainService, mcpProxyPrimaryOwnerPort);
    }

    @Bean
    public ListMcpProxyPlansUseCase listMcpProxyPlansUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService) {
        return new ListMcpProxyPlansUseCase(mcpProxyLookupDomainService);
    }

    /**
     * Pairs the lookup service with the analytics port.
     */
    @Bean
    public GetMcpProxyStatsUseCase getMcpProxyStatsUseCase(McpProxyLookupDomainService mcpProxyLookupDomainService, McpAnalyticsPort mcpAnalyticsPort) {
        return new GetMcpProxyStatsUseCase(mcpProxyLookupDomainService, mcpAnalyticsPort);
    }

    /**
     * Studio writer built from the same eight platform services as the proxy writer, but as a
     * separate instance. It is consumed by the studio write domain service and by the studio
     * specification and FGA update use cases.
     */
    @Bean
    public ApimMcpStudioWriterPort apimMcpStudioWriterPort(
        CreateHttpApiUseCase createHttpApiUseCase,
        CreatePlanUseCase createPlanUseCase,
        ApiService apiService,
        ApiStateService apiStateService,
        ApiCrudService apiCrudService,
        UpdateApiDomainService updateApiDomainService,
        PlanService planService,
        ObjectMapper objectMapper
    ) {
        return new ApimMcpStudioWriter(createHttpApiUseCase, createPlanUseCase, apiService, apiStateService, apiCrudService, updateApiDomainService, planService, objectMapper);
    }

    /**
     * Mirrors the proxy write service but uses the studio writer. The plan write service, Mongo
     * repository and auth provisioning are the same shared instances.
     */
    @Bean
    public McpStudioWriteDomainService mcpStudioWriteDomainService(
        ApimMcpStudioWriterPort apimMcpStudioWriterPort,
        McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        AmMcpAuthProvisioningPort amMcpAuthProvisioningPort
    ) {
        return new McpStudioWriteDomainService(apimMcpStudioWriterPort, mcpProxyPlanWriteDomainService, gammaMcpProxyRepository, amMcpAuthProvisioningPort);
    }

    /**
     * Catalog adapter over the catalog item and source repositories. Only the specification
     * enrichment service consumes it.
     */
    @Bean
    public CatalogLookupPort catalogLookupPort(
        CatalogItemRepository catalogItemRepository,
        CatalogSourceRepository catalogSourceRepository
    ) {
        return new CatalogLookupAdapter(catalogItemRepository, catalogSourceRepository);
    }

    /**
     * Entrypoint adapter over the platform exposed-entrypoints use case. It is also consumed only
     * by enrichment.
     */
    @Bean
    public ApiEntrypointLookupPort apiEntrypointLookupPort(GetExposedEntrypointsUseCase getExposedEntrypointsUseCase) {
        return new ApiEntrypointLookupServiceProvider(getExposedEntrypointsUseCase);
    }

    /**
     * One enrichment instance is shared by studio creation and studio specification updates, so
     * both get catalog and entrypoint data through the same two ports.
     */
    @Bean
    public McpStudioSpecificationEnrichmentDomainService mcpStudioSpecificationEnrichmentDomainService(
        CatalogLookupPort catalogLookupPort,
        ApiEntrypointLookupPort apiEntrypointLookupPort
    ) {
        return new McpStudioSpecificationEnrichmentDomainService(catalogLookupPort, apiEntrypointLookupPort);
    }

    /**
     * Studio creation receives the write, lookup and enrichment services plus the shared
     * ObjectMapper and clock.
     */
    @Bean
    public CreateMcpStudioUseCase createMcpStudioUseCase(
        McpStudioWriteDomainService mcpStudioWriteDomainService,
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        McpStudioSpecificationEnrichmentDomainService mcpStudioSpecificationEnrichmentDomainService,
        ObjectMapper objectMapper,
        Clock clock
    ) {
        return new CreateMcpStudioUseCase(mcpStudioWriteDomainService, mcpProxyLookupDomainService, mcpStudioSpecificationEnrichmentDomainService, objectMapper, clock);
    }

    /**
     * Connection updates take the Mongo repository and the proxy writer directly, without a write
     * domain service in between.
     */
    @Bean
    public UpdateMcpProxyConnectionUseCase updateMcpProxyConnectionUseCase(
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        ApimMcpWriterPort apimMcpWriterPort
    ) {
        return new UpdateMcpProxyConnectionUseCase(mcpProxyLookupDomainService, gammaMcpProxyRepository, apimMcpWriterPort);
    }

    /**
     * Like studio creation, specification updates take enrichment, ObjectMapper and clock. Unlike
     * it, they write through the Mongo repository and the studio writer directly.
     */
    @Bean
    public UpdateMcpStudioSpecificationUseCase updateMcpStudioSpecificationUseCase(
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        ApimMcpStudioWriterPort apimMcpStudioWriterPort,
        McpStudioSpecificationEnrichmentDomainService mcpStudioSpecificationEnrichmentDomainService,
        ObjectMapper objectMapper,
        Clock clock
    ) {
        return new UpdateMcpStudioSpecificationUseCase(mcpProxyLookupDomainService, gammaMcpProxyRepository, apimMcpStudioWriterPort, mcpStudioSpecificationEnrichmentDomainService, objectMapper, clock);
    }

    /**
     * FGA updates receive only the lookup service and the studio writer; no Mongo repository is
     * passed in.
     */
    @Bean
    public UpdateMcpStudioFgaUseCase updateMcpStudioFgaUseCase(
        McpProxyLookupDomainService mcpProxyLookupDomainService,
        ApimMcpStudioWriterPort apimMcpStudioWriterPort
    ) {
        return new UpdateMcpStudioFgaUseCase(mcpProxyLookupDomainService, apimMcpStudioWriterPort);
    }
}
