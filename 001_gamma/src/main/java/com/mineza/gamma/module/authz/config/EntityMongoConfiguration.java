/*
 * Supplies the Mongo entity repository and its boot upgrader when the resolved backend is Mongo.
 * Mongo is also the choice when management.type and repositories.management.type are unset or hold
 * anything other than jdbc.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.infra.repository.entity.MongoAuthzEntityRepository;
import com.mineza.gamma.authorization.infra.upgrade.AuthzEntitiesActiveUpgrader;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;

/** Mongo entity-store bean; {@link com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository}. */
@AuthzPersistence(Backend.MONGO)
public class EntityMongoConfiguration {

    /**
     * This bean has the same name as the one in EntityJdbcConfiguration. Only one of the two is
     * registered, because the import selector keeps only the configurations of a single backend.
     */
    @Bean
    public AuthzEntityRepository authzEntityRepository(@Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate) {
        return new MongoAuthzEntityRepository(managementMongoTemplate);
    }

    /**
     * Boot upgrader for the entity collection, targeting the collection prefix
     * configured by {@code management.mongodb.prefix}.
     */
    @Bean
    public AuthzEntitiesActiveUpgrader authzEntitiesActiveUpgrader(
        @Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate,
        Environment environment
    ) {
        // AuthzMongoPrefix turns an unset management.mongodb.prefix into the empty string before
        // it reaches the upgrader.
        return new AuthzEntitiesActiveUpgrader(managementMongoTemplate, AuthzMongoPrefix.of(environment));
    }
}
