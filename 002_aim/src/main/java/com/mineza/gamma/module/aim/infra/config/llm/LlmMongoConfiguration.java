/*
 * Builds a mongo-backed LLM proxy repository on its own MongoTemplate and registers four upgraders
 * for the same product. The repository template shares the database factory of
 * managementMongoTemplate, so it works on the same database, but maps documents with a freshly
 * built converter that has no custom conversions. The upgraders instead receive the shared
 * template directly, together with the prefix AimMongoPrefix reads from the environment.
 */
package com.mineza.gamma.module.aim.infra.config.llm;

import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.mongo.AimMongoPrefix;
import com.mineza.gamma.module.aim.infra.repository.llm.MongoLlmProxyRepository;
import com.mineza.gamma.module.aim.infra.upgrade.LlmProxyCatalogCredentialsUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.LlmProxyDeployedProvidersUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.LlmProxyEntityIdUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.LlmProxyPlanMirrorUpgrader;

import java.time.Clock;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

/**
 * Registers the AIM-owned {@link MongoTemplate} backing {@link LlmProxyRepository} in
 * mongo deployments, together with the LLM proxy upgraders.
 */
@AimPersistence(Backend.MONGO)
public class LlmMongoConfiguration {

    /**
     * The management template is picked by qualifier, and the application context is handed to the
     * mapping context and converter built below.
     */
    @Bean
    public LlmProxyRepository llmProxyRepository(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            ApplicationContext applicationContext) {
        // Startup fails with ClassCastException here if the qualified bean is a MongoOperations
        // implementation other than MongoTemplate.
        var mongoTemplate = (MongoTemplate) sharedTemplate;
        // Reusing this factory keeps the new template on the same database and client as the
        // shared one.
        var dbFactory = mongoTemplate.getMongoDatabaseFactory();

        // With an empty converter list, only the built-in simple types and default conversions
        // apply.
        var conversions = new MongoCustomConversions(List.of());
        var mappingContext = new MongoMappingContext();
        // Sharing the simple-type holder makes the mapping context treat as simple values the same
        // types the converter writes directly, instead of introspecting them as entities.
        mappingContext.setSimpleTypeHolder(conversions.getSimpleTypeHolder());
        mappingContext.setApplicationContext(applicationContext);
        // afterPropertiesSet finishes setup from the simple types and context set above, so it
        // must come after those setters.
        mappingContext.afterPropertiesSet();

        // The DbRef resolver uses the same factory, so referenced documents resolve against the
        // same database.
        var converter = new MappingMongoConverter(new DefaultDbRefResolver(dbFactory), mappingContext);
        // The converter receives the same conversions instance as the mapping context, so both
        // agree on which types are simple.
        converter.setCustomConversions(conversions);
        converter.setApplicationContext(applicationContext);
        converter.afterPropertiesSet();

        // Only the repository uses this template; the upgraders below keep the shared one.
        var pluginTemplate = new MongoTemplate(dbFactory, converter);
        // The UTC system clock is the repository's time source.
        return new MongoLlmProxyRepository(pluginTemplate, Clock.systemUTC());
    }

    /**
     * Each upgrader gets the shared management template and the prefix AimMongoPrefix derives from
     * the environment.
     */
    @Bean
    public LlmProxyEntityIdUpgrader llmProxyEntityIdUpgrader(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            Environment environment) {
        return new LlmProxyEntityIdUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }

    @Bean
    public LlmProxyDeployedProvidersUpgrader llmProxyDeployedProvidersUpgrader(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            Environment environment) {
        return new LlmProxyDeployedProvidersUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }

    @Bean
    public LlmProxyCatalogCredentialsUpgrader llmProxyCatalogCredentialsUpgrader(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            Environment environment) {
        return new LlmProxyCatalogCredentialsUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }

    @Bean
    public LlmProxyPlanMirrorUpgrader llmProxyPlanMirrorUpgrader(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            Environment environment) {
        // Built the same way as the upgraders above; only the upgrader type differs.
        return new LlmProxyPlanMirrorUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }
}
