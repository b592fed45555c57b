/*
 * Supplies the Mongo schema repository and the schema boot upgrader when the resolved backend is
 * Mongo. Mongo is the default when neither management.type nor repositories.management.type is
 * set.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.infra.repository.schema.MongoAuthzSchemaRepository;
import com.mineza.gamma.authorization.infra.upgrade.AuthzSchemaTargetableUpgrader;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;

/** Mongo schema-directory bean; {@link AuthzSchemaRepository}. */
@AuthzPersistence(Backend.MONGO)
public class SchemaMongoConfiguration {

    /**
     * The bean name matches the one in SchemaJdbcConfiguration, so an injection point for
     * AuthzSchemaRepository gets whichever of the two was imported.
     */
    @Bean
    public AuthzSchemaRepository authzSchemaRepository(@Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate) {
        return new MongoAuthzSchemaRepository(managementMongoTemplate);
    }

    /**
     * Boot upgrader for the schema collection, targeting the collection prefix
     * configured by {@code management.mongodb.prefix}.
     */
    @Bean
    public AuthzSchemaTargetableUpgrader authzSchemaTargetableUpgrader(
        @Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate,
        Environment environment
    ) {
        // The prefix is read from the Environment while this bean is built; when
        // management.mongodb.prefix is unset, the upgrader receives an empty string.
        return new AuthzSchemaTargetableUpgrader(managementMongoTemplate, AuthzMongoPrefix.of(environment));
    }
}
