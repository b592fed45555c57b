/*
 * Persists providers in a MongoDB collection whose name carries the configured prefix, each
 * document holding lookup fields beside the whole provider serialized as a JSON string. Queries
 * filter on the lookup fields, and every read rebuilds the provider from that string, so save must
 * keep both in step. The slug check, visibility filter, text search and paging all happen in Java,
 * mirroring the relational repository so callers see the same behaviour.
 */
package com.mineza.gamma.module.aim.infra.repository.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderSlugAlreadyUsedException;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bson.Document;
import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Stores each provider as a document of {@code <prefix>aim_providers}: the lookup fields (environment, slug, name,
 * auth profile) beside the whole provider as JSON, like {@link JdbcProviderRepository}.
 */
public class MongoProviderRepository implements ProviderRepository {

    private final MongoTemplate mongoTemplate;
    private final ObjectMapper mapper;
    private final String collection;

    public MongoProviderRepository(MongoTemplate mongoTemplate, ObjectMapper mapper) {
        this.mongoTemplate = mongoTemplate;
        this.mapper = mapper;
        // The collection name is resolved once from the marker class's SpEL expression, so the
        // given template's mapping context must be able to evaluate @environment.
        this.collection = mongoTemplate.getCollectionName(Collection.class);
    }

    /** Names the collection: {@code <management.mongodb.prefix>aim_providers}. */
    @org.springframework.data.mongodb.core.mapping.Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}aim_providers")
    static final class Collection {}

    @Override
    public Provider save(Provider provider) {
        // The slug is checked by a read before writing: a provider with the same slug is a
        // conflict only when its id differs, so re-saving a provider under its own slug passes.
        if (findBySlug(provider.environmentId(), provider.slug()).filter(other -> !other.id().equals(provider.id())).isPresent()) {
            throw new ProviderSlugAlreadyUsedException(provider.environmentId(), provider.slug());
        }
        Document document = new Document("_id", provider.id().toString())
            .append("environmentId", provider.environmentId())
            .append("slug", provider.slug())
            .append("name", provider.name())
            .append("authProfileId", provider.authProfileId() == null ? null : provider.authProfileId().toString())
            .append("document", write(provider));
        try {
            // replaceOne with upsert writes the whole document for this _id and inserts it when
            // absent; the filter is _id alone, without environmentId.
            mongoTemplate.getCollection(collection).replaceOne(new Document("_id", document.get("_id")), document,
                new com.mongodb.client.model.ReplaceOptions().upsert(true));
        } catch (DuplicateKeyException e) {
            throw new ProviderSlugAlreadyUsedException(provider.environmentId(), provider.slug());
        }
        return provider;
    }

    @Override
    public Optional<Provider> findById(String environmentId, UUID providerId) {
        // Single lookups reuse list(), so they are parsed the same way and findFirst takes the
        // first by name if several match.
        return list(Criteria.where("environmentId").is(environmentId).and("_id").is(providerId.toString())).stream().findFirst();
    }

    @Override
    public Optional<Provider> findBySlug(String environmentId, String slug) {
        return list(Criteria.where("environmentId").is(environmentId).and("slug").is(slug)).stream().findFirst();
    }

    @Override
    public Page findByEnvironment(String environmentId, ProviderViewer viewer, @Nullable String query, int page, int perPage) {
        String needle = query == null ? null : query.trim().toLowerCase(Locale.ROOT);
        List<Provider> visible = findAllByEnvironment(environmentId, viewer).stream()
            .filter(p -> needle == null || needle.isEmpty() || contains(p.name(), needle) || contains(p.slug(), needle))
            .toList();
        // Same arithmetic as the relational repository: page 3 with perPage 5 and 12 visible
        // providers gives from 10 and returns the last two, with total 12.
        int from = Math.min(Math.max(0, page - 1) * perPage, visible.size()); // pages are 1-based
        return new Page(visible.subList(from, Math.min(from + perPage, visible.size())), visible.size());
    }

    @Override
    public boolean existsByAuthProfileId(String environmentId, UUID authProfileId) {
        // Loads and parses every matching provider only to test whether the list is empty.
        return !findByAuthProfileId(environmentId, authProfileId).isEmpty();
    }

    @Override
    public List<Provider> findByAuthProfileId(String environmentId, UUID authProfileId) {
        return list(Criteria.where("environmentId").is(environmentId).and("authProfileId").is(authProfileId.toString()));
    }

    @Override
    public List<Provider> findAllByEnvironment(String environmentId, ProviderViewer viewer) {
        // Visibility is checked per provider after all of the environment's documents are loaded
        // and parsed.
        return list(Criteria.where("environmentId").is(environmentId)).stream().filter(p -> p.isVisibleTo(viewer)).toList();
    }

    @Override
    public void deleteById(String environmentId, UUID providerId) {
        // An absent id or an id from another environment deletes nothing and raises no error.
        mongoTemplate.remove(Query.query(Criteria.where("environmentId").is(environmentId).and("_id").is(providerId.toString())), collection);
    }

    private List<Provider> list(Criteria criteria) {
        // Sorted by the stored name field as MongoDB compares strings, which is case-sensitive,
        // unlike the relational repository's LOWER(name).
        return mongoTemplate.find(Query.query(criteria).with(Sort.by("name")), Document.class, collection).stream()
            .map(d -> read(d.getString("document")))
            .toList();
    }

    private static boolean contains(@Nullable String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private String write(Provider provider) {
        try {
            return mapper.writeValueAsString(provider);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unable to store provider " + provider.id(), e);
        }
    }

    private Provider read(String document) {
        try {
            return mapper.readValue(document, Provider.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unreadable stored provider", e);
        }
    }
}
