/*
 * Supplies the Mongo policy repository and the policy boot upgrader when the resolved backend is
 * Mongo. Under JDBC the import selector skips this class, so neither bean exists there.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.infra.repository.policy.MongoAuthzPolicyRepository;
import com.mineza.gamma.authorization.infra.upgrade.AuthzPolicyEntityIdUpgrader;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;

/** Mongo policy-directory bean; {@link AuthzPolicyRepository}. */
@AuthzPersistence(Backend.MONGO)
public class PolicyMongoConfiguration {

    /**
     * Needs a MongoOperations bean named managementMongoTemplate. With the Mongo backend active
     * and no such bean, Spring fails at startup on this injection.
     */
    @Bean
    public AuthzPolicyRepository authzPolicyRepository(@Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate) {
        return new MongoAuthzPolicyRepository(managementMongoTemplate);
    }

    /**
     * Boot upgrader for the policy collection, targeting the collection prefix
     * configured by {@code management.mongodb.prefix}.
     */
    @Bean
    public AuthzPolicyEntityIdUpgrader authzPolicyEntityIdUpgrader(
        @Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate,
        Environment environment
    ) {
        // An unset management.mongodb.prefix becomes the empty string before it reaches the
        // upgrader.
        return new AuthzPolicyEntityIdUpgrader(managementMongoTemplate, AuthzMongoPrefix.of(environment));
    }
}
