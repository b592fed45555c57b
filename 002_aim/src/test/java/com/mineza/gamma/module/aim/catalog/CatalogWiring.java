package com.mineza.gamma.module.aim.catalog;

import com.mineza.gamma.module.aim.catalog.imports.AzureFoundryClient;
import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.LlmProvidersTemplateLoader;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryClient;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListCatalog;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListsLoader;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.agent.domain_service.AgentCardFetchDomainService;
import com.mineza.gamma.module.aim.core.agent.port.service_provider.AgentCardClient;
import com.mineza.gamma.module.aim.core.model.use_case.UpdateModelUseCase;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioServerVersionsSyncDomainService;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableUpdateNotificationAdapter;
import com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.ApimMcpStudioWriter;
import com.mineza.gamma.module.aim.infra.service_provider.oauth.OAuthClientCredentialsTokenClient;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import io.gravitee.common.util.DataEncryptor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoRunnerPort;
import com.mineza.gamma.module.aim.infra.service_provider.workflow.ArazzoWasiWorkflowRunner;
import java.time.Clock;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.annotation.Import;

/**
 * The catalog and workflow tool beans as AimCoreConfiguration, AimInfraConfiguration and the persistence
 * wiring declare them, narrowed to the catalog packages, for the tests while the module's root waits for other areas.
 */
@Configuration
// the MCP studio sync of a server's protocol versions, as the module's scans register it
@Import({
    AimPersistenceConfiguration.class, McpStudioServerVersionsSyncDomainService.class, ApimMcpStudioWriter.class, ApimDeployableAdapter.class,
    ApimDeployableUpdateNotificationAdapter.class,
})
@ComponentScan(
    basePackages = {
        "com.mineza.gamma.module.aim.core.source", "com.mineza.gamma.module.aim.core.model",
        "com.mineza.gamma.module.aim.core.knowledge", "com.mineza.gamma.module.aim.core.skill",
        "com.mineza.gamma.module.aim.core.agent", "com.mineza.gamma.module.aim.core.workflow",
        "com.mineza.gamma.module.aim.core.mcp_server", "com.mineza.gamma.module.aim.core.mcp_tool",
        "com.mineza.gamma.module.aim.core.mcp_prompt", "com.mineza.gamma.module.aim.core.mcp_resource", "com.mineza.gamma.module.aim.core.apim_api",
        "com.mineza.gamma.module.aim.core.tool",
    },
    useDefaultFilters = false,
    includeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = UseCase.class),
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = DomainService.class),
    },
    excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {
        // declared below, as AimFactoriesConfiguration does
        AgentCardFetchDomainService.class,
        // waits for the LLM area (change propagation to LLM proxies)
        UpdateModelUseCase.class,
    }),
    nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class
)
@ComponentScan(
    basePackages = {
        "com.mineza.gamma.module.aim.infra.repository.source", "com.mineza.gamma.module.aim.infra.repository.model",
        "com.mineza.gamma.module.aim.infra.repository.knowledge", "com.mineza.gamma.module.aim.infra.repository.skill",
        "com.mineza.gamma.module.aim.infra.repository.agent", "com.mineza.gamma.module.aim.infra.repository.workflow",
        "com.mineza.gamma.module.aim.infra.repository.mcp_server", "com.mineza.gamma.module.aim.infra.repository.mcp_tool",
        "com.mineza.gamma.module.aim.infra.repository.mcp_prompt", "com.mineza.gamma.module.aim.infra.repository.mcp_resource",
        "com.mineza.gamma.module.aim.infra.adapter.source", "com.mineza.gamma.module.aim.infra.repository.catalog", "com.mineza.gamma.module.aim.infra.service_provider.skill",
        "com.mineza.gamma.module.aim.infra.service_provider.agent", "com.mineza.gamma.module.aim.infra.service_provider.knowledge",
        "com.mineza.gamma.module.aim.infra.service_provider.tool", "com.mineza.gamma.module.aim.infra.service_provider.workflow",
        "com.mineza.gamma.module.aim.infra.adapter.mcp_server", "com.mineza.gamma.module.aim.infra.adapter.shared",
    },
    nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class
)
public class CatalogWiring {

    private static boolean allowPrivateEndpoints(Environment environment) {
        return environment.getProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", Boolean.class, false);
    }

    @Bean
    public HostResolver hostResolver() {
        return HostResolver.SYSTEM;
    }

    @Bean
    public CredentialEncryptor aimCredentialEncryptor(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    @Bean
    public WorkflowArazzoRunnerPort workflowArazzoRunnerPort(ObjectMapper objectMapper) {
        return new ArazzoWasiWorkflowRunner(objectMapper);
    }

    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    @Bean
    public OAuthClientCredentialsTokenClient agentOAuthTokenClient(Environment environment) {
        return new OAuthClientCredentialsTokenClient(allowPrivateEndpoints(environment));
    }

    @Bean
    public AgentCardFetchDomainService agentCardFetchDomainService(AgentCardClient client, Environment environment, HostResolver hostResolver) {
        return new AgentCardFetchDomainService(client, allowPrivateEndpoints(environment), hostResolver);
    }

    @Bean
    public McpDiscoveryClient mcpDiscoveryClient(Environment environment, HostResolver hostResolver) {
        return new McpDiscoveryClient(allowPrivateEndpoints(environment), hostResolver);
    }

    @Bean
    public AzureFoundryClient azureFoundryClient() {
        return new AzureFoundryClient();
    }

    @Bean
    public LlmProvidersTemplateLoader llmProvidersTemplateLoader() {
        return new LlmProvidersTemplateLoader(false, "https://127.0.0.1/llm-providers.json");
    }

    @Bean
    public ModelPriceListsLoader modelPriceListsLoader() {
        return new ModelPriceListsLoader(false, "https://127.0.0.1/model-price-lists.json");
    }

    @Bean
    public ModelPriceListCatalog modelPriceListCatalog(ModelPriceListsLoader loader) {
        return new ModelPriceListCatalog(loader.load());
    }

    @Bean
    public LlmProviderIntegrationCatalog llmProviderIntegrationCatalog(CatalogItemRepository items, CatalogSourceRepository sources, LlmProvidersTemplateLoader loader) {
        return new LlmProviderIntegrationCatalog(items, sources, loader.load());
    }
}
