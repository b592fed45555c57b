/*
 * Builds a MongoTemplate whose mapping context can evaluate SpEL collection names against the
 * Spring application context. The mapping context and the converter are created outside the
 * container, so their afterPropertiesSet callbacks are called here explicitly, each before the
 * next object uses it.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

/**
 * Builds the catalog's MongoTemplate. The application context is set on the mapping context so that the
 * SpEL collection names ({@code #{@environment.getProperty('management.mongodb.prefix')}aim_*}) resolve.
 */
public final class CatalogMongoTemplateFactory {

    private CatalogMongoTemplateFactory() {}

    public static MongoTemplate create(MongoDatabaseFactory factory, ApplicationContext applicationContext) {
        MongoMappingContext mappingContext = new MongoMappingContext();
        // Without the application context the expressions referring to @environment would have no
        // bean resolver to look it up.
        mappingContext.setApplicationContext(applicationContext);
        mappingContext.afterPropertiesSet();
        MappingMongoConverter converter = new MappingMongoConverter(new DefaultDbRefResolver(factory), mappingContext);
        converter.afterPropertiesSet();
        return new MongoTemplate(factory, converter);
    }
}
