/*
 * Sets up Catalog persistence for the Mongo backend around a dedicated catalogMongoTemplate
 * derived from the managementMongoTemplate's database factory. Both repositories and the
 * id-to-slug and child-entity-id upgraders use that dedicated template, while the
 * collection-prefix upgrader works on the management template itself. Each upgrader bean computes
 * its prefix separately with AimMongoPrefix from the same Environment.
 */
package com.mineza.gamma.module.aim.infra.config.catalog;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.mongo.AimMongoPrefix;
import com.mineza.gamma.module.aim.infra.repository.catalog.CatalogMongoTemplateFactory;
import com.mineza.gamma.module.aim.infra.repository.catalog.MongoCatalogItemRepository;
import com.mineza.gamma.module.aim.infra.repository.catalog.MongoCatalogSourceRepository;
import com.mineza.gamma.module.aim.infra.upgrade.CatalogChildEntityIdUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.CatalogCollectionPrefixUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.CatalogEntityIdToSlugUpgrader;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Mongo wiring for the AI Catalog. Active when the persistence backend is {@link Backend#MONGO}
 * ({@link AimPersistence}); owns the {@code catalogMongoTemplate} built by {@link CatalogMongoTemplateFactory}
 * from the management template's database factory.
 */
@AimPersistence(Backend.MONGO)
public class CatalogMongoConfiguration {

	@Bean
	public MongoTemplate catalogMongoTemplate(
			@Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
			ApplicationContext applicationContext) {
		// The cast requires the managementMongoTemplate bean to be a MongoTemplate at runtime,
		// because MongoOperations does not expose getMongoDatabaseFactory; any other
		// implementation fails here with a ClassCastException during startup. Reusing that factory
		// puts the catalog template on the same database as the management template.
		return CatalogMongoTemplateFactory.create(
				((MongoTemplate) sharedTemplate).getMongoDatabaseFactory(),
				applicationContext);
	}

	@Bean
	public CatalogItemRepository catalogItemRepository(
			@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
		// The parameter is resolved by the catalogMongoTemplate qualifier, so the item and source
		// repositories work through the same singleton template instance as the two id upgraders.
		return new MongoCatalogItemRepository(catalogMongoTemplate);
	}

	@Bean
	public CatalogSourceRepository catalogSourceRepository(
			@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
		// Same template and construction pattern as the item repository.
		return new MongoCatalogSourceRepository(catalogMongoTemplate);
	}

	/**
	 * Upgrader for the Catalog collection prefix, working on the management template.
	 */
	@Bean
	public CatalogCollectionPrefixUpgrader catalogCollectionPrefixUpgrader(
			@Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
			Environment environment) {
		return new CatalogCollectionPrefixUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
	}

	/**
	 * Upgrader that moves Catalog entity ids to slugs.
	 */
	@Bean
	public CatalogEntityIdToSlugUpgrader catalogEntityIdToSlugUpgrader(
			@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate,
			Environment environment) {
		// Receives catalogMongoTemplate, not the management template, so it goes through the same
		// template as the repositories.
		return new CatalogEntityIdToSlugUpgrader(catalogMongoTemplate, AimMongoPrefix.of(environment));
	}

	/**
	 * Upgrader for entity id references held by Catalog child documents.
	 */
	@Bean
	public CatalogChildEntityIdUpgrader catalogChildEntityIdUpgrader(
			@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate,
			Environment environment) {
		// Also built on catalogMongoTemplate, with the prefix recomputed from the Environment for
		// this bean.
		return new CatalogChildEntityIdUpgrader(catalogMongoTemplate, AimMongoPrefix.of(environment));
	}
}
