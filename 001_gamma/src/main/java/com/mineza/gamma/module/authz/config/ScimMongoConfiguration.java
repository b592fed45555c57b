/*
 * Registers the MongoDB implementations of the SCIM connection and sync-run repositories when the
 * Mongo persistence backend is selected. Both use the management MongoOperations template.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.infra.repository.scim.MongoScimConnectionRepository;
import com.mineza.gamma.authorization.infra.repository.scim.MongoScimSyncRunRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoOperations;

/** Mongo SCIM connection and run stores, named like the JDBC ones. */
@AuthzPersistence(Backend.MONGO)
public class ScimMongoConfiguration {

    /**
     * The bean names match the JDBC configuration, so consumers get whichever backend is active
     * without changing their injection. There is no migration dependency or table prefix here.
     */
    @Bean
    public ScimConnectionRepository scimConnectionRepository(@Qualifier("managementMongoTemplate") MongoOperations mongo) {
        return new MongoScimConnectionRepository(mongo);
    }

    @Bean
    public ScimSyncRunRepository scimSyncRunRepository(@Qualifier("managementMongoTemplate") MongoOperations mongo) {
        return new MongoScimSyncRunRepository(mongo);
    }
}
