/*
 * Supplies the Mongo-backed DynamicPropertyProviderConfigRepository, which works directly on the
 * shared managementMongoTemplate rather than on a dedicated template as the Catalog Mongo wiring
 * does.
 */
package com.mineza.gamma.module.aim.infra.config.deployable;

import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.repository.deployable.MongoDynamicPropertyProviderConfigRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoOperations;

@AimPersistence(Backend.MONGO)
public class DeployableMongoConfiguration {

	/**
	 * The bean name differs from the JDBC variant's jdbcDynamicPropertyProviderConfigRepository,
	 * and DeployableConfiguration injects by type, so either name satisfies it.
	 */
	@Bean
	public DynamicPropertyProviderConfigRepository dynamicPropertyProviderConfigRepository(
			@Qualifier("managementMongoTemplate") MongoOperations sharedTemplate) {
		return new MongoDynamicPropertyProviderConfigRepository(sharedTemplate);
	}

}
