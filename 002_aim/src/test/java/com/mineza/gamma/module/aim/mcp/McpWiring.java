package com.mineza.gamma.module.aim.mcp;

import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DefinitionUrlImportPolicy;
import io.gravitee.rest.api.service.spring.ImportConfiguration;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioComposeDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployablePathVerifierPort;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoBundlePort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpScopePort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;
import com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration;
import com.mineza.gamma.module.aim.infra.service_provider.AmMcpAuthProvisioningService;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkClientFactory;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkDirectoryClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkMcpServerClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkScopeClient;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ApimDeployableDuplicator;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ApimDeployablePathVerifier;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.GammaExportEnvelopeWriter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableGroupsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableUpdateNotificationAdapter;
import com.mineza.gamma.module.aim.infra.adapter.automation.AimAutomationAdapter;
import com.mineza.gamma.module.aim.infra.adapter.automation.McpProxyAutomationHandler;
import com.mineza.gamma.module.aim.core.mcp.use_case.DeleteDeclaredMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetDeclaredMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpsertMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ValidateMcpProxyUpsertUseCase;
import io.gravitee.apim.plugin.gamma.api.automation.GammaAutomationPort;
import java.util.List;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryClient;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DiscoverMcpServerUseCase;
import com.mineza.gamma.module.aim.infra.adapter.mcp_server.McpServerDiscoveryAdapter;
import org.springframework.core.env.Environment;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimSubscriptionProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.McpProxyLookupProvider;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.rest.api.service.ApiKeyService;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.ApimAmConnectionRepository;
import io.gravitee.rest.api.service.AmConnectionService;
import io.vertx.core.Vertx;
import com.mineza.gamma.module.aim.infra.service_provider.ApiSearchServiceMcpProxyProvider;
import com.mineza.gamma.module.aim.infra.service_provider.ApimEntrypointGatewayUrlResolver;
import com.mineza.gamma.module.aim.infra.service_provider.McpApiAuthorizationServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.McpPrimaryOwnerServiceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ApimPlanLifecycleWriter;
import com.mineza.gamma.module.aim.infra.service_provider.catalog.CatalogLookupAdapter;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.PlanQueryServiceMcpPlanQuery;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.common.util.DataEncryptor;
import jakarta.validation.Validation;
import java.time.Clock;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

/**
 * The MCP beans as the module's current wiring declares them (core scan, infra components, AimFactoriesConfiguration's
 * MCP beans), for the tests while that wiring waits for other areas.
 */
@Configuration
@Import(
    {
        AimPersistenceConfiguration.class,
        PlanLifecycleDomainService.class,
        PlanExcludedGroupsDomainService.class,
        DeployableDefinitionUrlFetchDomainService.class,
        DiscoverMcpServerUseCase.class,
        McpServerDiscoveryAdapter.class,
        ApimEntrypointGatewayUrlResolver.class,
        McpApiAuthorizationServiceProvider.class,
        ApiSearchServiceMcpProxyProvider.class,
        McpPrimaryOwnerServiceProvider.class,
        ApimPlanLifecycleWriter.class,
        CatalogLookupAdapter.class,
        AmSdkScopeClient.class,
        ApimDeployableDuplicator.class,
        ApimDeployablePathVerifier.class,
        GammaExportEnvelopeWriter.class,
        ApimDeployableGroupsAdapter.class,
        ApimDeployableAdapter.class,
        ApimDeployableUpdateNotificationAdapter.class,
    }
)
@ComponentScan(
    basePackages = "com.mineza.gamma.module.aim.core.mcp",
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class }),
    excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = McpProxyImportDomainService.class)
)
@ComponentScan(
    basePackages = {
        "com.mineza.gamma.module.aim.infra.service_provider.mcp",
        "com.mineza.gamma.module.aim.infra.repository.mcp",
        "com.mineza.gamma.module.aim.infra.repository.mcp_server",
        "com.mineza.gamma.module.aim.infra.repository.mcp_tool",
        "com.mineza.gamma.module.aim.infra.repository.source",
    }
)
public class McpWiring {

    /** The studios of these tests take no workflow tools. */
    @Bean
    public WorkflowArazzoBundlePort workflowArazzoBundlePort() {
        return (organizationId, environmentId, workflowToolId) -> {
            throw new IllegalStateException("No workflow tool in the MCP tests");
        };
    }

    @Bean
    public AmConnectionRepository aimAmConnectionRepository(AmConnectionService amConnectionService) {
        return new ApimAmConnectionRepository(amConnectionService);
    }

    @Bean
    public AmSdkClientFactory amSdkClientFactory(Vertx vertx, AmConnectionRepository aimAmConnectionRepository) {
        return new AmSdkClientFactory(vertx, aimAmConnectionRepository);
    }

    @Bean
    public AmMcpAuthProvisioningPort amMcpAuthProvisioningPort(
        AmConnectionRepository aimAmConnectionRepository,
        AmSdkClientFactory amSdkClientFactory,
        AmMcpScopePort amMcpScopePort,
        ApimGatewayUrlPort apimGatewayUrlPort
    ) {
        return new AmMcpAuthProvisioningService(
            aimAmConnectionRepository,
            new AmSdkDirectoryClient(amSdkClientFactory, new ObjectMapper()),
            new AmSdkMcpServerClient(amSdkClientFactory),
            amMcpScopePort,
            apimGatewayUrlPort
        );
    }

    @Bean
    public DefinitionUrlImportPolicy definitionUrlImportPolicy(ImportConfiguration importConfiguration) {
        return new DefinitionUrlImportPolicy(importConfiguration.getImportWhitelist(), importConfiguration.isAllowImportFromPrivate());
    }

    /** As AutomationConfiguration declares it, the caller being the host server's admin user. */
    @Bean
    public GammaAutomationPort aimAutomationPort(
        ValidateMcpProxyUpsertUseCase validate,
        UpsertMcpProxyUseCase upsert,
        GetDeclaredMcpProxyUseCase get,
        DeleteDeclaredMcpProxyUseCase delete
    ) {
        return new AimAutomationAdapter(List.of(new McpProxyAutomationHandler(validate, upsert, get, delete, () -> "admin")));
    }

    @Bean
    public McpDiscoveryClient mcpDiscoveryClient(Environment environment) {
        return new McpDiscoveryClient(environment.getProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", Boolean.class, false), HostResolver.SYSTEM);
    }

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public CredentialEncryptor aimCredentialEncryptor(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    @Bean
    public McpStudioWriteDomainService mcpStudioWriteDomainService(
        ApimMcpStudioWriterPort apimMcpStudioWriterPort,
        McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        AmMcpAuthProvisioningPort amMcpAuthProvisioningPort
    ) {
        return new McpStudioWriteDomainService(apimMcpStudioWriterPort, mcpProxyPlanWriteDomainService, gammaMcpProxyRepository, amMcpAuthProvisioningPort);
    }

    @Bean
    public McpProxyPlanQueryPort mcpProxyPlanQueryPort(PlanQueryService planQueryService, FlowCrudService flowCrudService, ApiCrudService apiCrudService, ObjectMapper objectMapper) {
        return new PlanQueryServiceMcpPlanQuery(planQueryService, flowCrudService, apiCrudService, objectMapper);
    }

    @Bean
    public McpProxyImportDomainService mcpProxyImportDomainService(
        McpProxyImportReaderPort reader,
        McpProxyWriteDomainService writer,
        McpStudioWriteDomainService studioWriter,
        McpStudioComposeDomainService compose,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        DeployablePathVerifierPort pathVerifier,
        Clock clock
    ) {
        return new McpProxyImportDomainService(
            reader, writer, studioWriter, compose, gammaMcpProxyRepository, pathVerifier, Validation.buildDefaultValidatorFactory().getValidator(), clock
        );
    }

    /** The MCP subscriptions: the core's use cases bound to the MCP lookup, as the subscription configuration declares them. */
    @Bean
    public McpSubscriptionUseCases mcpSubscriptionUseCases(
        McpProxyLookupDomainService lookupService,
        SubscriptionService subscriptions,
        ApiKeyService apiKeys,
        ApplicationService applications,
        UserService users,
        PlanCrudService plans,
        ApiKeyQueryService apiKeyQueryService
    ) {
        var lookup = new McpProxyLookupProvider(lookupService);
        var port = new ApimSubscriptionProvider(subscriptions, apiKeys, applications, users, plans);
        var keys = new ApiKeyQueryProvider(apiKeyQueryService);
        return new McpSubscriptionUseCases(
            new GetSubscriptionUseCase(lookup, port, keys),
            new CreateSubscriptionUseCase(lookup, port),
            new AcceptSubscriptionUseCase(lookup, port, keys),
            new RejectSubscriptionUseCase(lookup, port, keys),
            new CloseSubscriptionUseCase(lookup, port, keys)
        );
    }
}
