/*
 * Provides the MongoDB-backed EdgeConfigurationRepository, chosen by the import selector when the
 * backend resolves to MONGO.
 */
package com.mineza.gamma.module.edge.infra.config;

import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;
import com.mineza.gamma.module.edge.infra.repository.MongoEdgeConfigurationRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoOperations;

@EdgePersistence(Backend.MONGO)
public class EdgeConfigurationMongoConfiguration {

    /**
     * Takes the MongoOperations bean named managementMongoTemplate, so edge data goes through the
     * same template as the management repositories.
     */
    @Bean
    public EdgeConfigurationRepository edgeConfigurationRepository(@Qualifier("managementMongoTemplate") final MongoOperations mongoOperations) {
        return new MongoEdgeConfigurationRepository(mongoOperations);
    }
}
