/*
 * Wires the A2A proxy feature into Spring. It builds repositories over the APIM API store and over
 * Mongo, and adapters over APIM authorization, ownership, plan and search services. Domain
 * services and use cases are then assembled from these. Writes go through ApimA2aWriterPort and
 * GammaA2aProxyRepository, and the write, delete and connection-update paths receive both. Every
 * use case here shares the single A2aProxyLookupDomainService, which combines both repositories
 * with access control, plan data, connection URLs and search.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aConnectionUrlDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyDeleteDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApiAccessControlPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApimPlanSourcePort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxySearchPort;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.a2a.use_case.CreateA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.DeleteA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.GetA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aProxiesUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.UpdateA2aProxyConnectionUseCase;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;
import com.mineza.gamma.module.aim.infra.repository.a2a.ApiBackedA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.a2a.MongoA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.service_provider.A2aApiAuthorizationServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.A2aPrimaryOwnerServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.ApiSearchServiceA2aProxyProvider;
import com.mineza.gamma.module.aim.infra.service_provider.a2a.ApimA2aProxyWriter;
import com.mineza.gamma.module.aim.infra.service_provider.a2a.PlanQueryServiceA2aPlanSource;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.repository.management.api.ApiRepository;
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

@Configuration
public class A2aConfiguration {

    /**
     * APIM-side proxy storage is backed by the platform ApiRepository and is also handed the
     * shared ObjectMapper.
     */
    @Bean
    public ApimA2aProxyRepository apimA2aProxyRepository(ApiRepository apiRepository, ObjectMapper objectMapper) {
        return new ApiBackedA2aProxyRepository(apiRepository, objectMapper);
    }

    /**
     * Builds a separate MongoTemplate that shares the management template's database factory, and
     * so its database and connection settings, but uses its own mapping context and converter
     * instead of the shared template's converter.
     */
    @Bean
    public GammaA2aProxyRepository gammaA2aProxyRepository(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
        ApplicationContext applicationContext
    ) {
        // MongoOperations does not expose the database factory, so the qualified bean must be a
        // MongoTemplate; any other implementation fails this cast with ClassCastException at
        // startup.
        var template = (MongoTemplate) sharedTemplate;
        MongoDatabaseFactory dbFactory = template.getMongoDatabaseFactory();
        // An empty list means only Spring Data's default store conversions apply. The same
        // instance feeds the mapping context's simple types and the converter, so the two agree on
        // which types are stored as plain values.
        var conversions = new MongoCustomConversions(List.of());
        var mappingContext = new MongoMappingContext();
        mappingContext.setSimpleTypeHolder(conversions.getSimpleTypeHolder());
        // Neither object is a container-managed bean, so the application context and
        // afterPropertiesSet are applied by hand; afterPropertiesSet must come after the setters
        // so initialisation sees them.
        mappingContext.setApplicationContext(applicationContext);
        mappingContext.afterPropertiesSet();
        // A DefaultDbRefResolver over the same factory resolves DBRef fields against the same
        // database.
        var converter = new MappingMongoConverter(
            new DefaultDbRefResolver(dbFactory),
            mappingContext
        );
        converter.setCustomConversions(conversions);
        converter.setApplicationContext(applicationContext);
        converter.afterPropertiesSet();
        // The repository only sees this template, never the shared management one.
        var pluginTemplate = new MongoTemplate(dbFactory, converter);
        return new MongoA2aProxyRepository(pluginTemplate);
    }

    @Bean
    public A2aApiAccessControlPort a2aApiAccessControlPort(ApiAuthorizationService apiAuthorizationService) {
        return new A2aApiAuthorizationServiceProvider(apiAuthorizationService);
    }

    @Bean
    public A2aProxyPrimaryOwnerPort a2aProxyPrimaryOwnerPort(ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService) {
        return new A2aPrimaryOwnerServiceProvider(apiPrimaryOwnerDomainService);
    }

    /**
     * Connection URLs are derived through the gateway URL port that lives in the MCP module.
     */
    @Bean
    public A2aConnectionUrlDomainService a2aConnectionUrlDomainService(ApimGatewayUrlPort apimGatewayUrlPort) {
        return new A2aConnectionUrlDomainService(apimGatewayUrlPort);
    }

    /**
     * Plan data for lookups is read through the APIM PlanQueryService, not the PlanService used by
     * the writer.
     */
    @Bean
    public A2aApimPlanSourcePort a2aApimPlanSourcePort(PlanQueryService planQueryService, ObjectMapper objectMapper) {
        return new PlanQueryServiceA2aPlanSource(planQueryService, objectMapper);
    }

    /**
     * Proxy search delegates to the APIM ApiSearchService.
     */
    @Bean
    public A2aProxySearchPort a2aProxySearchPort(ApiSearchService apiSearchService) {
        return new ApiSearchServiceA2aProxyProvider(apiSearchService);
    }

    /**
     * Receives both repositories plus the access-control, plan, connection-URL and search
     * adapters; all five use cases below depend on this single instance.
     */
    @Bean
    public A2aProxyLookupDomainService a2aProxyLookupDomainService(
        ApimA2aProxyRepository apimA2aProxyRepository,
        GammaA2aProxyRepository gammaA2aProxyRepository,
        A2aApiAccessControlPort a2aApiAccessControlPort,
        A2aApimPlanSourcePort a2aApimPlanSourcePort,
        A2aConnectionUrlDomainService a2aConnectionUrlDomainService,
        A2aProxySearchPort a2aProxySearchPort
    ) {
        return new A2aProxyLookupDomainService(
            apimA2aProxyRepository,
            gammaA2aProxyRepository,
            a2aApiAccessControlPort,
            a2aApimPlanSourcePort,
            a2aConnectionUrlDomainService,
            a2aProxySearchPort
        );
    }

    /**
     * One writer instance backs plan writes, proxy writes, deletes and connection updates. It
     * wraps API creation, plan creation, API, state, CRUD, update and plan services behind
     * ApimA2aWriterPort.
     */
    @Bean
    public ApimA2aWriterPort apimA2aWriterPort(
        CreateHttpApiUseCase createHttpApiUseCase,
        CreatePlanUseCase createPlanUseCase,
        ApiService apiService,
        ApiStateService apiStateService,
        ApiCrudService apiCrudService,
        UpdateApiDomainService updateApiDomainService,
        PlanService planService,
        ObjectMapper objectMapper
    ) {
        return new ApimA2aProxyWriter(
            createHttpApiUseCase,
            createPlanUseCase,
            apiService,
            apiStateService,
            apiCrudService,
            updateApiDomainService,
            planService,
            objectMapper
        );
    }

    /**
     * A2aProxyWriteDomainService takes this bean as a dependency; Spring orders creation by
     * parameters, not by the order of methods here.
     */
    @Bean
    public A2aProxyPlanWriteDomainService a2aProxyPlanWriteDomainService(ApimA2aWriterPort apimA2aWriterPort) {
        return new A2aProxyPlanWriteDomainService(apimA2aWriterPort);
    }

    /**
     * Gets the APIM writer, plan writing and the Mongo-backed repository together.
     */
    @Bean
    public A2aProxyWriteDomainService a2aProxyWriteDomainService(
        ApimA2aWriterPort apimA2aWriterPort,
        A2aProxyPlanWriteDomainService a2aProxyPlanWriteDomainService,
        GammaA2aProxyRepository gammaA2aProxyRepository
    ) {
        return new A2aProxyWriteDomainService(apimA2aWriterPort, a2aProxyPlanWriteDomainService, gammaA2aProxyRepository);
    }

    /**
     * Create is the only use case here that is given the Clock bean.
     */
    @Bean
    public CreateA2aProxyUseCase createA2aProxyUseCase(
        A2aProxyWriteDomainService a2aProxyWriteDomainService,
        A2aProxyLookupDomainService a2aProxyLookupDomainService,
        Clock clock
    ) {
        return new CreateA2aProxyUseCase(a2aProxyWriteDomainService, a2aProxyLookupDomainService, clock);
    }

    /**
     * Deletion needs the APIM writer and the Mongo repository but not the lookup, which
     * DeleteA2aProxyUseCase receives on its own.
     */
    @Bean
    public A2aProxyDeleteDomainService a2aProxyDeleteDomainService(
        ApimA2aWriterPort apimA2aWriterPort,
        GammaA2aProxyRepository gammaA2aProxyRepository
    ) {
        return new A2aProxyDeleteDomainService(apimA2aWriterPort, gammaA2aProxyRepository);
    }

    /**
     * Reading one proxy adds the primary-owner adapter to the lookup.
     */
    @Bean
    public GetA2aProxyUseCase getA2aProxyUseCase(
        A2aProxyLookupDomainService a2aProxyLookupDomainService,
        A2aProxyPrimaryOwnerPort a2aProxyPrimaryOwnerPort
    ) {
        return new GetA2aProxyUseCase(a2aProxyLookupDomainService, a2aProxyPrimaryOwnerPort);
    }

    @Bean
    public DeleteA2aProxyUseCase deleteA2aProxyUseCase(
        A2aProxyLookupDomainService a2aProxyLookupDomainService,
        A2aProxyDeleteDomainService a2aProxyDeleteDomainService
    ) {
        return new DeleteA2aProxyUseCase(a2aProxyLookupDomainService, a2aProxyDeleteDomainService);
    }

    @Bean
    public ListA2aProxiesUseCase listA2aProxiesUseCase(A2aProxyLookupDomainService a2aProxyLookupDomainService) {
        return new ListA2aProxiesUseCase(a2aProxyLookupDomainService);
    }

    /**
     * Connection updates bypass the write domain service and call the Mongo repository and the
     * APIM writer directly.
     */
    @Bean
    public UpdateA2aProxyConnectionUseCase updateA2aProxyConnectionUseCase(
        A2aProxyLookupDomainService a2aProxyLookupDomainService,
        GammaA2aProxyRepository gammaA2aProxyRepository,
        ApimA2aWriterPort apimA2aWriterPort
    ) {
        return new UpdateA2aProxyConnectionUseCase(a2aProxyLookupDomainService, gammaA2aProxyRepository, apimA2aWriterPort);
    }
}
