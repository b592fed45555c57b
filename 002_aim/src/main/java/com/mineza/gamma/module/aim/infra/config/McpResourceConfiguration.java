/*
 * Registers the Spring beans for MCP resources: one McpResourceCatalogRepository built over the
 * CatalogItemRepository bean, and five use cases that all receive that same repository instance,
 * because @Bean methods default to singleton scope. Only the create and update use cases also
 * receive CatalogSourceLookup and CatalogParentLookup, which this class takes from the application
 * context and does not define. The repository bean is also consumed by
 * McpServerImportDomainService in McpServerConfiguration.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.CreateMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.DeleteMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.GetMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.ListMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.UpdateMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.repository.mcp_resource.McpResourceCatalogRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the #mcp_resource feature.
 */
@Configuration
public class McpResourceConfiguration {

  /**
   * Exposes the catalog-backed adapter under the McpResourceRepository port type, so the use cases
   * here ask for the port rather than the catalog class.
   */
  @Bean
  public McpResourceRepository mcpResourceRepository(CatalogItemRepository catalogItemRepository) {
    return new McpResourceCatalogRepository(catalogItemRepository);
  }

  /**
   * Spring resolves the three parameters by type, and startup fails if the context has no
   * CatalogSourceLookup or CatalogParentLookup bean.
   */
  @Bean
  public CreateMcpResourceUseCase createMcpResourceUseCase(
      McpResourceRepository mcpResourceRepository,
      CatalogSourceLookup catalogSourceLookup,
      CatalogParentLookup catalogParentLookup) {
    return new CreateMcpResourceUseCase(mcpResourceRepository, catalogSourceLookup, catalogParentLookup);
  }

  /**
   * Get, list and delete need only the shared repository.
   */
  @Bean
  public GetMcpResourceUseCase getMcpResourceUseCase(McpResourceRepository mcpResourceRepository) {
    return new GetMcpResourceUseCase(mcpResourceRepository);
  }

  @Bean
  public ListMcpResourceUseCase listMcpResourceUseCase(McpResourceRepository mcpResourceRepository) {
    return new ListMcpResourceUseCase(mcpResourceRepository);
  }

  @Bean
  public UpdateMcpResourceUseCase updateMcpResourceUseCase(
      McpResourceRepository mcpResourceRepository,
      CatalogSourceLookup catalogSourceLookup,
      CatalogParentLookup catalogParentLookup) {
    return new UpdateMcpResourceUseCase(mcpResourceRepository, catalogSourceLookup, catalogParentLookup);
  }

  @Bean
  public DeleteMcpResourceUseCase deleteMcpResourceUseCase(McpResourceRepository mcpResourceRepository) {
    return new DeleteMcpResourceUseCase(mcpResourceRepository);
  }
}
