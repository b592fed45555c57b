/*
 * Stores dynamic property provider configs as MongoDB documents keyed by API id, converting
 * between domain configs and DynamicPropertyProviderConfigMongo. Lookups use the document id,
 * enabled listing filters on the enabled field, and saving writes the whole document.
 */
package com.mineza.gamma.module.aim.infra.repository.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.infra.repository.deployable.document.DynamicPropertyProviderConfigMongo;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@RequiredArgsConstructor
public class MongoDynamicPropertyProviderConfigRepository implements DynamicPropertyProviderConfigRepository {

  private final MongoOperations mongoOperations;

  @Override
  public Optional<DynamicPropertyProviderConfig> findByApiId(String apiId) {
    // findById returns null when no document has this id, which becomes an empty Optional.
    return Optional.ofNullable(mongoOperations.findById(apiId, DynamicPropertyProviderConfigMongo.class))
        .map(DynamicPropertyProviderConfigMongo::toDomain);
  }

  @Override
  public DynamicPropertyProviderConfig save(String apiId, DynamicPropertyProviderConfig config) {
    // MongoOperations.save inserts or replaces by id, so no separate existence check is needed;
    // the returned config is converted from the saved document.
    var saved = mongoOperations.save(DynamicPropertyProviderConfigMongo.fromDomain(apiId, config));
    return saved.toDomain();
  }

  @Override
  public List<ApiConfig> findAllEnabled() {
    // Matches only documents whose enabled field is true; the api id is taken from each document.
    var query = Query.query(Criteria.where("enabled").is(true));
    return mongoOperations.find(query, DynamicPropertyProviderConfigMongo.class).stream()
        .map(doc -> new ApiConfig(doc.getApiId(), doc.toDomain()))
        .toList();
  }
}
