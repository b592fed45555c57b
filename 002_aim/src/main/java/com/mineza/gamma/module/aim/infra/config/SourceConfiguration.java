/*
 * Registers the source beans and the model-import pipeline. SourceCatalogRepository combines
 * CatalogSourceRepository and CatalogItemRepository behind the SourceRepository port, and the five
 * source use cases share it. ModelImportDomainService joins ModelProviderRegistryAdapter, built
 * over LlmProviderIntegrationCatalog and CatalogItemRepository, with AzureModelDiscoveryAdapter
 * over AzureFoundryClient. The candidate-listing and import use cases each take the repository and
 * that one domain service, while the resync use case takes the registry directly.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.imports.AzureFoundryClient;
import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.source.domain_service.ModelImportDomainService;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;
import com.mineza.gamma.module.aim.core.source.port.service_provider.AzureModelDiscovery;
import com.mineza.gamma.module.aim.core.source.port.service_provider.ModelProviderRegistry;
import com.mineza.gamma.module.aim.core.source.use_case.CreateSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.DeleteSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.GetSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ImportModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ListModelImportCandidatesUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ListSourcesUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ResyncModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.UpdateSourceUseCase;
import com.mineza.gamma.module.aim.infra.adapter.source.AzureModelDiscoveryAdapter;
import com.mineza.gamma.module.aim.infra.adapter.source.ModelProviderRegistryAdapter;
import com.mineza.gamma.module.aim.infra.repository.source.SourceCatalogRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the {@code #source} feature.
 *
 * <p>Also wires the source-aware model-import pipeline
 * ({@code ModelImportDomainService} + {@code ModelProviderRegistry} + use cases).
 */
@Configuration
public class SourceConfiguration {

  /**
   * This is the only bean in this class given both catalog repositories, so source records and
   * catalog items are reached through one port.
   */
  @Bean
  public SourceRepository sourceRepository(
      CatalogSourceRepository catalogSourceRepository,
      CatalogItemRepository catalogItemRepository) {
    return new SourceCatalogRepository(catalogSourceRepository, catalogItemRepository);
  }

  /**
   * One registry instance is shared by ModelImportDomainService and ResyncModelsUseCase, and it
   * needs both an LlmProviderIntegrationCatalog bean and the CatalogItemRepository bean.
   */
  @Bean
  public ModelProviderRegistry modelProviderRegistry(
      LlmProviderIntegrationCatalog llmProviderIntegrationCatalog,
      CatalogItemRepository catalogItemRepository) {
    return new ModelProviderRegistryAdapter(llmProviderIntegrationCatalog, catalogItemRepository);
  }

  /**
   * Requires an AzureFoundryClient bean in the context, and the adapter is consumed only by
   * ModelImportDomainService.
   */
  @Bean
  public AzureModelDiscovery azureModelDiscovery(AzureFoundryClient azureFoundryClient) {
    return new AzureModelDiscoveryAdapter(azureFoundryClient);
  }

  /**
   * The domain service is the point where the provider registry and Azure discovery meet, and it
   * is created once and reused by both pipeline use cases below.
   */
  @Bean
  public ModelImportDomainService modelImportDomainService(
      ModelProviderRegistry modelProviderRegistry,
      AzureModelDiscovery azureModelDiscovery) {
    return new ModelImportDomainService(modelProviderRegistry, azureModelDiscovery);
  }

  /**
   * The source CRUD use cases need only the repository.
   */
  @Bean
  public ListSourcesUseCase listSourcesUseCase(SourceRepository sourceRepository) {
    return new ListSourcesUseCase(sourceRepository);
  }

  @Bean
  public GetSourceUseCase getSourceUseCase(SourceRepository sourceRepository) {
    return new GetSourceUseCase(sourceRepository);
  }

  @Bean
  public CreateSourceUseCase createSourceUseCase(SourceRepository sourceRepository) {
    return new CreateSourceUseCase(sourceRepository);
  }

  @Bean
  public UpdateSourceUseCase updateSourceUseCase(SourceRepository sourceRepository) {
    return new UpdateSourceUseCase(sourceRepository);
  }

  @Bean
  public DeleteSourceUseCase deleteSourceUseCase(SourceRepository sourceRepository) {
    return new DeleteSourceUseCase(sourceRepository);
  }

  /**
   * Candidate listing and import receive the same repository and domain service instances.
   */
  @Bean
  public ListModelImportCandidatesUseCase listModelImportCandidatesUseCase(
      SourceRepository sourceRepository,
      ModelImportDomainService modelImportDomainService) {
    return new ListModelImportCandidatesUseCase(sourceRepository, modelImportDomainService);
  }

  @Bean
  public ImportModelsUseCase importModelsUseCase(
      SourceRepository sourceRepository,
      ModelImportDomainService modelImportDomainService) {
    return new ImportModelsUseCase(sourceRepository, modelImportDomainService);
  }

  /**
   * Resync gets the registry but not ModelImportDomainService, so this wiring gives it no
   * AzureModelDiscovery.
   */
  @Bean
  public ResyncModelsUseCase resyncModelsUseCase(
      SourceRepository sourceRepository,
      ModelProviderRegistry modelProviderRegistry) {
    return new ResyncModelsUseCase(sourceRepository, modelProviderRegistry);
  }
}
