/*
 * Registers the MCP tool beans. They are a catalog-backed McpToolRepository, a
 * McpToolValidationDomainService created with no dependencies, a reference checker over
 * GammaMcpProxyRepository, and a source writer over CatalogSourceRepository, plus the use cases
 * that combine them. One validation service instance is shared by the create, update and import
 * use cases. The reference checker reaches only the delete use case, and the source writer reaches
 * only the import use case. The repository is also injected into McpServerImportDomainService in
 * McpServerConfiguration.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.domain_service.McpToolValidationDomainService;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ApimApiSourceWriter;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.CreateMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.DeleteMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.GetMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ImportMcpToolsFromApisUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ListMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.UpdateMcpToolUseCase;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.repository.catalog.McpProxyToolReferenceChecker;
import com.mineza.gamma.module.aim.infra.repository.mcp_tool.CatalogApimApiSourceWriter;
import com.mineza.gamma.module.aim.infra.repository.mcp_tool.McpToolCatalogRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the #mcp_tool feature.
 */
@Configuration
public class McpToolConfiguration {

  /**
   * Wraps the CatalogItemRepository bean, the same catalog store that the resource, server, model
   * and skill repositories are built over.
   */
  @Bean
  public McpToolRepository mcpToolRepository(CatalogItemRepository catalogItemRepository) {
    return new McpToolCatalogRepository(catalogItemRepository);
  }

  /**
   * Built with no constructor arguments, so it depends on no other bean and one instance serves
   * every use case that takes it.
   */
  @Bean
  public McpToolValidationDomainService mcpToolValidationDomainService() {
    return new McpToolValidationDomainService();
  }

  /**
   * Adapts GammaMcpProxyRepository to the ToolReferenceChecker port, and the proxy repository must
   * exist as a bean or startup fails.
   */
  @Bean
  public ToolReferenceChecker toolReferenceChecker(GammaMcpProxyRepository mcpProxyRepository) {
    return new McpProxyToolReferenceChecker(mcpProxyRepository);
  }

  /**
   * This writer works over CatalogSourceRepository, not the CatalogItemRepository that the tool
   * repository uses, and it is handed only to ImportMcpToolsFromApisUseCase.
   */
  @Bean
  public ApimApiSourceWriter apimApiSourceWriter(CatalogSourceRepository catalogSourceRepository) {
    return new CatalogApimApiSourceWriter(catalogSourceRepository);
  }

  /**
   * Create and update take identical dependency lists: the repository, the shared validation
   * service, CatalogSourceLookup and CatalogParentLookup.
   */
  @Bean
  public CreateMcpToolUseCase createMcpToolUseCase(
      McpToolRepository mcpToolRepository,
      McpToolValidationDomainService mcpToolValidationDomainService,
      CatalogSourceLookup catalogSourceLookup,
      CatalogParentLookup catalogParentLookup) {
    return new CreateMcpToolUseCase(
        mcpToolRepository, mcpToolValidationDomainService, catalogSourceLookup, catalogParentLookup);
  }

  @Bean
  public GetMcpToolUseCase getMcpToolUseCase(McpToolRepository mcpToolRepository) {
    return new GetMcpToolUseCase(mcpToolRepository);
  }

  @Bean
  public ListMcpToolUseCase listMcpToolUseCase(McpToolRepository mcpToolRepository) {
    return new ListMcpToolUseCase(mcpToolRepository);
  }

  @Bean
  public UpdateMcpToolUseCase updateMcpToolUseCase(
      McpToolRepository mcpToolRepository,
      McpToolValidationDomainService mcpToolValidationDomainService,
      CatalogSourceLookup catalogSourceLookup,
      CatalogParentLookup catalogParentLookup) {
    return new UpdateMcpToolUseCase(
        mcpToolRepository, mcpToolValidationDomainService, catalogSourceLookup, catalogParentLookup);
  }

  /**
   * Delete is the only tool use case that gets the ToolReferenceChecker.
   */
  @Bean
  public DeleteMcpToolUseCase deleteMcpToolUseCase(
      McpToolRepository mcpToolRepository,
      ToolReferenceChecker toolReferenceChecker) {
    return new DeleteMcpToolUseCase(mcpToolRepository, toolReferenceChecker);
  }

  /**
   * Import takes no catalog lookups; it gets the repository, the shared validation service and the
   * source writer.
   */
  @Bean
  public ImportMcpToolsFromApisUseCase importMcpToolsFromApisUseCase(
      McpToolRepository mcpToolRepository,
      McpToolValidationDomainService mcpToolValidationDomainService,
      ApimApiSourceWriter apimApiSourceWriter) {
    return new ImportMcpToolsFromApisUseCase(
        mcpToolRepository, mcpToolValidationDomainService, apimApiSourceWriter);
  }
}
