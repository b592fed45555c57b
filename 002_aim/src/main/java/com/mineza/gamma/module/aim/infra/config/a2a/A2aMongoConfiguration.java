package com.mineza.gamma.module.aim.infra.config.a2a;

import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.mongo.AimMongoPrefix;
import com.mineza.gamma.module.aim.infra.repository.a2a.MongoA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.upgrade.A2aProxyCollectionPrefixUpgrader;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

/**
 * Mongo wiring for the A2A proxy repository.
 *
 * <p>The repository is bound to its own {@link MongoTemplate} with a fresh mapping context and converter
 * instead of the shared {@code managementMongoTemplate}. The template uses the shared template's database
 * factory, so the data lives in the same database.
 */
@AimPersistence(Backend.MONGO)
public class A2aMongoConfiguration {

    /**
     * Builds the repository on a template whose {@code MongoMappingContext} and converter are created here,
     * on the shared template's database factory.
     */
    @Bean
    public GammaA2aProxyRepository gammaA2aProxyRepository(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
        ApplicationContext applicationContext
    ) {
        // The cast assumes managementMongoTemplate is a MongoTemplate. Any other MongoOperations
        // implementation fails here with a ClassCastException.
        MongoDatabaseFactory dbFactory = ((MongoTemplate) sharedTemplate).getMongoDatabaseFactory();
        // Empty conversions mean the shared template's custom converters are not carried over to
        // this template.
        MongoCustomConversions conversions = new MongoCustomConversions(List.of());
        MongoMappingContext mappingContext = new MongoMappingContext();
        // The mapping context takes its simple types from the same conversions as the converter,
        // so both agree on which types are not entities.
        mappingContext.setSimpleTypeHolder(conversions.getSimpleTypeHolder());
        mappingContext.setApplicationContext(applicationContext);
        // These objects are not Spring beans, so their lifecycle callbacks are invoked by hand.
        // The context is initialized before the converter is built on it.
        mappingContext.afterPropertiesSet();
        MappingMongoConverter converter = new MappingMongoConverter(new DefaultDbRefResolver(dbFactory), mappingContext);
        converter.setCustomConversions(conversions);
        converter.setApplicationContext(applicationContext);
        // The converter is initialized before the template uses it, for the same reason as the
        // mapping context.
        converter.afterPropertiesSet();
        MongoTemplate pluginTemplate = new MongoTemplate(dbFactory, converter);
        return new MongoA2aProxyRepository(pluginTemplate);
    }

    /** Registers the collection prefix upgrader with the configured Mongo prefix. */
    @Bean
    public A2aProxyCollectionPrefixUpgrader a2aProxyCollectionPrefixUpgrader(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
        Environment environment
    ) {
        // The upgrader works through the shared template, not the repository's own template.
        return new A2aProxyCollectionPrefixUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }
}
