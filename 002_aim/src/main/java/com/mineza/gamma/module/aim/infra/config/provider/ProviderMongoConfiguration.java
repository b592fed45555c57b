/*
 * Active when @AimPersistence selects the Mongo backend. It derives a dedicated MongoTemplate from
 * the database factory of the management template, then builds the Mongo provider repository on
 * that template with the shared provider JSON mapper.
 */
package com.mineza.gamma.module.aim.infra.config.provider;

import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.repository.catalog.CatalogMongoTemplateFactory;
import com.mineza.gamma.module.aim.infra.repository.provider.MongoProviderRepository;
import com.mineza.gamma.module.aim.infra.repository.provider.ProviderJson;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;

@AimPersistence(Backend.MONGO)
public class ProviderMongoConfiguration {

  @Bean
  public MongoTemplate providerMongoTemplate(
      @Qualifier("managementMongoTemplate") MongoOperations managementMongoTemplate,
      ApplicationContext applicationContext) {
    // The cast requires the managementMongoTemplate bean to be a MongoTemplate rather than just
    // MongoOperations; otherwise startup fails with ClassCastException. Reusing its database
    // factory points the new template at the same database.
    return CatalogMongoTemplateFactory.create(
        ((MongoTemplate) managementMongoTemplate).getMongoDatabaseFactory(),
        applicationContext);
  }

  /**
   * The qualifier selects the template produced by providerMongoTemplate above, matched by that
   * method's name.
   */
  @Bean
  public ProviderRepository providerRepository(
      @Qualifier("providerMongoTemplate") MongoTemplate providerMongoTemplate) {
    return new MongoProviderRepository(providerMongoTemplate, ProviderJson.mapper());
  }
}
