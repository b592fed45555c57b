/*
 * Supplies the Mongo PDP repository and its boot upgrader, both on managementMongoTemplate, when
 * the resolved backend is Mongo. For example, management.type=mongodb or an unset value picks this
 * class, while " JDBC " picks the JDBC one after lower-casing and trimming.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.infra.repository.pdp.MongoAuthzPdpRepository;
import com.mineza.gamma.authorization.infra.upgrade.AuthzShardingTagKeyUpgrader;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;

/** Mongo PDP registry bean; {@link AuthzPdpRepository}. */
@AuthzPersistence(Backend.MONGO)
public class PdpMongoConfiguration {

    /**
     * The bean name authzPdpRepository is shared with PdpJdbcConfiguration, and only one of the
     * two configurations is imported.
     */
    @Bean
    public AuthzPdpRepository authzPdpRepository(@Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate) {
        return new MongoAuthzPdpRepository(managementMongoTemplate);
    }

    /**
     * Boot upgrader for the PDP collection, targeting the collection prefix
     * configured by {@code management.mongodb.prefix}.
     */
    @Bean
    public AuthzShardingTagKeyUpgrader authzShardingTagKeyUpgrader(
        @Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate,
        Environment environment
    ) {
        // The prefix is the raw management.mongodb.prefix value, or the empty string when that
        // property is unset.
        return new AuthzShardingTagKeyUpgrader(managementMongoTemplate, AuthzMongoPrefix.of(environment));
    }
}
