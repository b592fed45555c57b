/*
 * Registers the skill beans. GridFsSkillPackageStore is built on the database factory of the
 * catalogMongoTemplate bean, SkillCatalogRepository wraps CatalogItemRepository, and
 * SnakeYamlFrontmatterParser is wrapped by SkillManifestDomainService. ImportSkillPackageUseCase
 * is the one bean that combines the manifest service, the package store and the repository. Delete
 * takes the repository and the store, while get, list and update take only the repository. All of
 * these are singletons, so the import and delete use cases share one package store instance.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.skill.domain_service.SkillManifestDomainService;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillFrontmatterParser;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.core.skill.use_case.DeleteSkillUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.GetSkillUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.ImportSkillPackageUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.ListSkillsUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.UpdateSkillUseCase;
import com.mineza.gamma.module.aim.infra.repository.skill.SkillCatalogRepository;
import com.mineza.gamma.module.aim.infra.service_provider.skill.GridFsSkillPackageStore;
import com.mineza.gamma.module.aim.infra.service_provider.skill.SnakeYamlFrontmatterParser;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Wires the #skill feature: the GridFS package store, the catalog-backed
 * repository, the frontmatter parser, and the import/retrieval/management use
 * cases.
 */
@Configuration
public class SkillConfiguration {

  /**
   * The qualifier selects the MongoTemplate bean by name, so injection still resolves when the
   * context holds more than one MongoTemplate. The GridFS store then uses that template's database
   * factory, so packages go to the database the template targets.
   */
  @Bean
  public SkillPackageStore skillPackageStore(
      @Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
    return new GridFsSkillPackageStore(catalogMongoTemplate.getMongoDatabaseFactory());
  }

  @Bean
  public SkillRepository skillRepository(CatalogItemRepository catalogItemRepository) {
    return new SkillCatalogRepository(catalogItemRepository);
  }

  /**
   * The parser is created with no dependencies and is consumed only by the manifest domain
   * service.
   */
  @Bean
  public SkillFrontmatterParser skillFrontmatterParser() {
    return new SnakeYamlFrontmatterParser();
  }

  @Bean
  public SkillManifestDomainService skillManifestDomainService(
      SkillFrontmatterParser skillFrontmatterParser) {
    return new SkillManifestDomainService(skillFrontmatterParser);
  }

  /**
   * Import is the only use case given the manifest service, so frontmatter parsing happens on the
   * import path alone.
   */
  @Bean
  public ImportSkillPackageUseCase importSkillPackageUseCase(
      SkillManifestDomainService skillManifestDomainService,
      SkillPackageStore skillPackageStore,
      SkillRepository skillRepository) {
    return new ImportSkillPackageUseCase(skillManifestDomainService, skillPackageStore, skillRepository);
  }

  @Bean
  public GetSkillUseCase getSkillUseCase(SkillRepository skillRepository) {
    return new GetSkillUseCase(skillRepository);
  }

  @Bean
  public ListSkillsUseCase listSkillsUseCase(SkillRepository skillRepository) {
    return new ListSkillsUseCase(skillRepository);
  }

  @Bean
  public UpdateSkillUseCase updateSkillUseCase(SkillRepository skillRepository) {
    return new UpdateSkillUseCase(skillRepository);
  }

  /**
   * Delete receives the package store as well as the repository, while update gets only the
   * repository.
   */
  @Bean
  public DeleteSkillUseCase deleteSkillUseCase(
      SkillRepository skillRepository, SkillPackageStore skillPackageStore) {
    return new DeleteSkillUseCase(skillRepository, skillPackageStore);
  }
}
