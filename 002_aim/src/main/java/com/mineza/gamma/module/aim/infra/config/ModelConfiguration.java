/*
 * Registers the catalog model beans. ModelCatalogRepository over CatalogItemRepository serves as
 * the ModelRepository port, LlmProxyModelReferenceChecker over LlmProxyRepository serves as the
 * ModelReferenceChecker port, and five use cases share the single repository instance. Create and
 * update also take CatalogSourceLookup from the context, and only delete takes the reference
 * checker.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;
import com.mineza.gamma.module.aim.core.model.port.service_provider.ModelReferenceChecker;
import com.mineza.gamma.module.aim.core.model.use_case.CreateModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.DeleteModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.GetModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.ListModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.UpdateModelUseCase;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.repository.catalog.LlmProxyModelReferenceChecker;
import com.mineza.gamma.module.aim.infra.repository.model.ModelCatalogRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the #model (LLM catalog model entity) feature. Distinct from
 * {@link SourceConfiguration}, which wires the source-aware model *import* pipeline.
 */
@Configuration
public class ModelConfiguration {

  /**
   * This ModelRepository is separate from the import pipeline's beans, though both are built over
   * the same CatalogItemRepository bean.
   */
  @Bean
  public ModelRepository modelRepository(CatalogItemRepository catalogItemRepository) {
    return new ModelCatalogRepository(catalogItemRepository);
  }

  /**
   * Requires an LlmProxyRepository bean in the context, and the checker built here reaches only
   * DeleteModelUseCase.
   */
  @Bean
  public ModelReferenceChecker modelReferenceChecker(LlmProxyRepository llmProxyRepository) {
    return new LlmProxyModelReferenceChecker(llmProxyRepository);
  }

  /**
   * Create and update receive the same pair of dependencies, the repository and
   * CatalogSourceLookup.
   */
  @Bean
  public CreateModelUseCase createModelUseCase(
      ModelRepository modelRepository,
      CatalogSourceLookup catalogSourceLookup) {
    return new CreateModelUseCase(modelRepository, catalogSourceLookup);
  }

  @Bean
  public GetModelUseCase getModelUseCase(ModelRepository modelRepository) {
    return new GetModelUseCase(modelRepository);
  }

  @Bean
  public ListModelUseCase listModelUseCase(ModelRepository modelRepository) {
    return new ListModelUseCase(modelRepository);
  }

  @Bean
  public UpdateModelUseCase updateModelUseCase(
      ModelRepository modelRepository,
      CatalogSourceLookup catalogSourceLookup) {
    return new UpdateModelUseCase(modelRepository, catalogSourceLookup);
  }

  /**
   * Delete gets both the repository and the checker, while get and list need only the repository.
   */
  @Bean
  public DeleteModelUseCase deleteModelUseCase(
      ModelRepository modelRepository,
      ModelReferenceChecker modelReferenceChecker) {
    return new DeleteModelUseCase(modelRepository, modelReferenceChecker);
  }
}
