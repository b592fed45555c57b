/*
 * Under the Mongo backend, builds a GridFS skill package store from the catalog template's
 * database factory and the management Mongo prefix.
 */
package com.mineza.gamma.module.aim.infra.config.skill;

import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.mongo.AimMongoPrefix;
import com.mineza.gamma.module.aim.infra.service_provider.skill.GridFsSkillPackageStore;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;

@AimPersistence(Backend.MONGO)
public class SkillMongoConfiguration {

  @Bean
  public SkillPackageStore skillPackageStore(
      @Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate, Environment environment) {
    // AimMongoPrefix.of turns an unset prefix property into an empty string, so the store always
    // receives a non-null prefix.
    return new GridFsSkillPackageStore(
        catalogMongoTemplate.getMongoDatabaseFactory(), AimMongoPrefix.of(environment));
  }
}
