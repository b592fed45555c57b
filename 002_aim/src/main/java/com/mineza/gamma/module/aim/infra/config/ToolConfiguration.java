/*
 * Builds the tool side of the module around one ApimApiOpenApiSpecLookup, which is assembled from
 * the platform's documentation page and portal page services and repositories. Both tool ports are
 * built on that lookup. ApimApiToolSourceProvider adds API search and plan queries, and
 * ApimApiToolCapabilitiesProvider pairs the lookup with the platform's OpenAPI-to-MCP tool
 * service. Each use case wraps exactly one of the two ports.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.core.tool.port.service_provider.ApiToolCapabilitiesProviderPort;
import com.mineza.gamma.module.aim.core.tool.port.service_provider.ApiToolSourceProviderPort;
import com.mineza.gamma.module.aim.core.tool.use_case.GenerateApiToolCapabilitiesUseCase;
import com.mineza.gamma.module.aim.core.tool.use_case.ListApiToolSourcesUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.tool.ApimApiOpenApiSpecLookup;
import com.mineza.gamma.module.aim.infra.service_provider.tool.ApimApiToolCapabilitiesProvider;
import com.mineza.gamma.module.aim.infra.service_provider.tool.ApimApiToolSourceProvider;

import io.gravitee.apim.core.documentation.domain_service.PageSourceDomainService;
import io.gravitee.apim.core.documentation.query_service.PageQueryService;
import io.gravitee.apim.core.mcp_tool.domain_service.OpenApiToMcpToolsDomainService;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.apim.core.portal_page.query_service.PortalPageContentQueryService;
import io.gravitee.repository.management.api.PageRepository;
import io.gravitee.repository.management.api.PortalNavigationItemRepository;
import io.gravitee.repository.management.api.PortalPageContentRepository;
import io.gravitee.rest.api.service.v4.ApiSearchService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ToolConfiguration {

    /**
     * Registered under its concrete class rather than behind a port, so it can be injected by that
     * class both here and in WorkflowConfiguration's OpenAPI source port. As a default singleton
     * bean, one instance is shared by all three consumers.
     */
    @Bean
    public ApimApiOpenApiSpecLookup apimApiOpenApiSpecLookup(
        PageQueryService pageQueryService,
        PageSourceDomainService pageSourceDomainService,
        PageRepository pageRepository,
        PortalPageContentQueryService portalPageContentQueryService,
        PortalPageContentRepository portalPageContentRepository,
        PortalNavigationItemRepository portalNavigationItemRepository
    ) {
        // The six repositories and services are passed by position and must stay in the order the
        // constructor expects.
        return new ApimApiOpenApiSpecLookup(
            pageQueryService,
            pageSourceDomainService,
            pageRepository,
            portalPageContentQueryService,
            portalPageContentRepository,
            portalNavigationItemRepository
        );
    }

    /**
     * Tool sources combine the API search service and plan queries with the shared spec lookup.
     */
    @Bean
    public ApiToolSourceProviderPort apiToolSourceProviderPort(
        ApiSearchService apiSearchService,
        PlanQueryService planQueryService,
        ApimApiOpenApiSpecLookup apimApiOpenApiSpecLookup
    ) {
        return new ApimApiToolSourceProvider(apiSearchService, planQueryService, apimApiOpenApiSpecLookup);
    }

    @Bean
    public ListApiToolSourcesUseCase listApiToolSourcesUseCase(ApiToolSourceProviderPort apiToolSourceProviderPort) {
        return new ListApiToolSourcesUseCase(apiToolSourceProviderPort);
    }

    /**
     * Capabilities reuse the same lookup instance and add the platform's
     * OpenApiToMcpToolsDomainService.
     */
    @Bean
    public ApiToolCapabilitiesProviderPort apiToolCapabilitiesProviderPort(
        ApimApiOpenApiSpecLookup apimApiOpenApiSpecLookup,
        OpenApiToMcpToolsDomainService openApiToMcpToolsDomainService
    ) {
        return new ApimApiToolCapabilitiesProvider(apimApiOpenApiSpecLookup, openApiToMcpToolsDomainService);
    }

    /**
     * Depends only on the capabilities port, not on the concrete provider, so the provider can be
     * swapped here without touching the use case.
     */
    @Bean
    public GenerateApiToolCapabilitiesUseCase generateApiToolCapabilitiesUseCase(
        ApiToolCapabilitiesProviderPort apiToolCapabilitiesProviderPort
    ) {
        return new GenerateApiToolCapabilitiesUseCase(apiToolCapabilitiesProviderPort);
    }
}
