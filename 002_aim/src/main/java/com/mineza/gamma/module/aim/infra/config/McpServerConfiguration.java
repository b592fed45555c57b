/*
 * Builds the MCP server beans along three paths that share one McpServerRepository. The first is
 * the create, get, list, update and delete use cases. In the discovery path, an Environment flag
 * configures McpDiscoveryClient, McpServerDiscoveryAdapter wraps it, and the discover and resync
 * use cases consume the adapter. In the import path, McpServerImportDomainService combines the
 * server, tool, prompt and resource repositories. ResyncMcpServerUseCase joins the discovery and
 * import paths, taking the repository, the discovery port and the import service. Spring orders
 * construction by these parameter dependencies, not by the order of methods in this class.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryClient;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.mcp_server.domain_service.McpServerImportDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerDiscovery;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.CreateMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DeleteMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DiscoverMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.GetMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ImportMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ListMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ResyncMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.UpdateMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.adapter.mcp_server.McpServerDiscoveryAdapter;
import com.mineza.gamma.module.aim.infra.repository.mcp_server.McpServerCatalogRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Wires the #mcp_server feature: the catalog-backed repository, the use cases,
 * and the discovery adapter over the MCP discovery client.
 */
@Configuration
public class McpServerConfiguration {

  /**
   * This singleton is shared by the five CRUD use cases, the import domain service and the resync
   * use case.
   */
  @Bean
  public McpServerRepository mcpServerRepository(CatalogItemRepository catalogItemRepository) {
    return new McpServerCatalogRepository(catalogItemRepository);
  }

  /**
   * Create and update also take CatalogSourceLookup from the application context, while get, list
   * and delete need only the repository.
   */
  @Bean
  public CreateMcpServerUseCase createMcpServerUseCase(
      McpServerRepository mcpServerRepository,
      CatalogSourceLookup catalogSourceLookup) {
    return new CreateMcpServerUseCase(mcpServerRepository, catalogSourceLookup);
  }

  @Bean
  public GetMcpServerUseCase getMcpServerUseCase(McpServerRepository mcpServerRepository) {
    return new GetMcpServerUseCase(mcpServerRepository);
  }

  @Bean
  public ListMcpServerUseCase listMcpServerUseCase(McpServerRepository mcpServerRepository) {
    return new ListMcpServerUseCase(mcpServerRepository);
  }

  @Bean
  public UpdateMcpServerUseCase updateMcpServerUseCase(
      McpServerRepository mcpServerRepository,
      CatalogSourceLookup catalogSourceLookup) {
    return new UpdateMcpServerUseCase(mcpServerRepository, catalogSourceLookup);
  }

  @Bean
  public DeleteMcpServerUseCase deleteMcpServerUseCase(McpServerRepository mcpServerRepository) {
    return new DeleteMcpServerUseCase(mcpServerRepository);
  }

  /**
   * The flag is read once, when the bean is created, and passed as a primitive, so changing the
   * property later does not reach the running client. If the property is unset, the default false
   * is used. If it is set to true, Spring converts the string and the client gets true.
   * Boolean.TRUE.equals makes a null result count as false instead of failing on unboxing.
   */
  @Bean
  public McpDiscoveryClient mcpDiscoveryClient(Environment environment) {
    // Whether discovery may target private endpoints; off unless configured.
    boolean allowPrivateEndpoints =
        Boolean.TRUE.equals(
            environment.getProperty(
                "modules.aim.catalog.mcp-discovery.allow-private-endpoints", Boolean.class, false));
    return new McpDiscoveryClient(allowPrivateEndpoints);
  }

  /**
   * Adapts the discovery client to the McpServerDiscovery port, and this single adapter is shared
   * by the discover and resync use cases.
   */
  @Bean
  public McpServerDiscovery mcpServerDiscovery(McpDiscoveryClient mcpDiscoveryClient) {
    return new McpServerDiscoveryAdapter(mcpDiscoveryClient);
  }

  /**
   * The tool, prompt and resource repositories come from the context, so the McpToolConfiguration
   * and McpResourceConfiguration beans must be present, along with a McpPromptRepository bean, or
   * startup fails.
   */
  @Bean
  public McpServerImportDomainService mcpServerImportDomainService(
      McpServerRepository mcpServerRepository,
      McpToolRepository mcpToolRepository,
      McpPromptRepository mcpPromptRepository,
      McpResourceRepository mcpResourceRepository) {
    return new McpServerImportDomainService(
        mcpServerRepository, mcpToolRepository, mcpPromptRepository, mcpResourceRepository);
  }

  @Bean
  public DiscoverMcpServerUseCase discoverMcpServerUseCase(McpServerDiscovery mcpServerDiscovery) {
    return new DiscoverMcpServerUseCase(mcpServerDiscovery);
  }

  /**
   * Import receives only the domain service, not the repository or the discovery port directly.
   */
  @Bean
  public ImportMcpServerUseCase importMcpServerUseCase(
      McpServerImportDomainService mcpServerImportDomainService) {
    return new ImportMcpServerUseCase(mcpServerImportDomainService);
  }

  @Bean
  public ResyncMcpServerUseCase resyncMcpServerUseCase(
      McpServerRepository mcpServerRepository,
      McpServerDiscovery mcpServerDiscovery,
      McpServerImportDomainService mcpServerImportDomainService) {
    return new ResyncMcpServerUseCase(mcpServerRepository, mcpServerDiscovery, mcpServerImportDomainService);
  }
}
