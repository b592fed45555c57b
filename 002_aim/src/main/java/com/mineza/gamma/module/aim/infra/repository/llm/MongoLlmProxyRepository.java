/*
 * Stores LLM proxies as MongoDB documents through Spring Data's MongoOperations. Every query
 * filters on environmentId as well as the id or lookup field, so a proxy in another environment
 * behaves as absent. Indexes are ensured at startup, including a unique environmentId and entityId
 * pair; on insert or duplicate, a clash becomes LlmProxyAlreadyExistsException. The
 * updateFirst-based updates stamp updatedAt from the injected Clock and throw
 * LlmProxyNotFoundException when nothing matched. A separate deployedProviderIds list records the
 * managed providers last deployed, and the provider existence checks look at both configured and
 * deployed ids.
 */
package com.mineza.gamma.module.aim.infra.repository.llm;

import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyCriteria;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.llm.document.LlmProxyDocumentMapper;
import com.mineza.gamma.module.aim.infra.repository.llm.document.LlmProxyMongo;

import io.gravitee.common.data.domain.Page;

import jakarta.annotation.PostConstruct;

import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.bson.Document;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Collation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

@RequiredArgsConstructor
public class MongoLlmProxyRepository implements LlmProxyRepository {

    /**
     * Locale "en" at secondary strength ignores case but not accents. Names "beta", "Alpha" and
     * "alpha2" therefore sort as Alpha, alpha2, beta instead of putting uppercase first.
     */
    private static final Collation CASE_INSENSITIVE = Collation.of("en").strength(Collation.ComparisonLevel.secondary());

    private final MongoOperations mongoOperations;
    private final Clock clock;

    /**
     * Runs once after construction, and ensureIndex creates each index only if it is missing. The
     * unique index is what makes a second proxy with the same entityId in one environment fail on
     * insert, and creating it fails if the collection already holds such duplicates. The other
     * three back the provider, catalog model and deployed-provider lookups.
     */
    @PostConstruct
    void ensureIndexes() {
        var ops = mongoOperations.indexOps(LlmProxyMongo.class);

        ops.ensureIndex(
            new Index().on("environmentId", Sort.Direction.ASC).on("entityId", Sort.Direction.ASC).unique().named("aim_llm_proxies_env_entity_unique_idx")
        );

        ops.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC).on("providers.providerId", Sort.Direction.ASC).named("aim_llm_proxies_env_provider_idx"));

        ops.ensureIndex(
            new Index().on("environmentId", Sort.Direction.ASC).on("providers.models.catalogId", Sort.Direction.ASC).named("aim_llm_proxies_env_catalog_model_idx")
        );

        ops.ensureIndex(
            new Index().on("environmentId", Sort.Direction.ASC).on("deployedProviderIds", Sort.Direction.ASC).named("aim_llm_proxies_env_deployed_provider_idx")
        );
    }

    /**
     * The mapper gets no entity id here, unlike the overload below. Both stamp creation with the
     * clock's current instant.
     */
    @Override
    public LlmProxyDetail save(String id, CreateLlmProxyCommand command, String environmentId, String organizationId, String primaryOwnerUserId) {
        return insert(LlmProxyDocumentMapper.toDocument(id, command, environmentId, organizationId, primaryOwnerUserId, clock.instant()));
    }

    @Override
    public LlmProxyDetail save(
        String id,
        String entityId,
        CreateLlmProxyCommand command,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId
    ) {
        return insert(
            LlmProxyDocumentMapper.toDocument(id, entityId, command, environmentId, organizationId, primaryOwnerUserId, clock.instant())
        );
    }

    /**
     * A duplicate _id also raises DuplicateKeyException, so an id clash is reported the same way,
     * under the document's entityId.
     */
    private LlmProxyDetail insert(LlmProxyMongo doc) {
        try {
            var saved = mongoOperations.insert(doc);
            return LlmProxyDocumentMapper.toDetail(saved);
        } catch (DuplicateKeyException e) {
            throw new LlmProxyAlreadyExistsException(doc.entityId());
        }
    }

    @Override
    public LlmProxyDetail duplicate(
        String sourceApiId,
        String newApiId,
        String newEntityId,
        String newContextPath,
        String newVersion,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId
    ) {
        // The source must be in the caller's environment, otherwise LlmProxyNotFoundException is
        // thrown before anything is written.
        var sourceQuery = new Query(Criteria.where("_id").is(sourceApiId).and("environmentId").is(environmentId));
        var source = Optional.ofNullable(mongoOperations.findOne(sourceQuery, LlmProxyMongo.class)).orElseThrow(() ->
            new LlmProxyNotFoundException(sourceApiId)
        );
        var clone = LlmProxyDocumentMapper.toDuplicateDocument(
            source,
            newApiId,
            newEntityId,
            newContextPath,
            newVersion,
            organizationId,
            primaryOwnerUserId,
            clock.instant()
        );
        // The clone is inserted with the same duplicate-key mapping as insert, keyed on the new
        // entity id.
        try {
            var saved = mongoOperations.insert(clone);
            return LlmProxyDocumentMapper.toDetail(saved);
        } catch (DuplicateKeyException e) {
            throw new LlmProxyAlreadyExistsException(clone.entityId());
        }
    }

    @Override
    public Optional<LlmProxyDetail> findById(String id, String environmentId) {
        var query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        return Optional.ofNullable(mongoOperations.findOne(query, LlmProxyMongo.class)).map(LlmProxyDocumentMapper::toDetail);
    }

    /**
     * The total is counted before skip and limit, so it covers every match, and pages are
     * zero-based. For example, 25 matches with page 2 and perPage 10 skip 20, return 5 items and
     * yield Page(items, 2, 5, 25).
     */
    @Override
    public Page<LlmProxy> search(LlmProxyCriteria criteria, int page, int perPage) {
        var c = Criteria.where("environmentId").is(criteria.environmentId());

        // Null ids means no id filter, while an empty list becomes an in clause that matches
        // nothing.
        if (criteria.ids() != null) {
            c = c.and("_id").in(criteria.ids());
        }

        // The collation makes the name sort case-insensitive, and the same query is reused for the
        // count.
        var query = new Query(c).with(Sort.by(Sort.Direction.ASC, "name")).collation(CASE_INSENSITIVE);

        var total = mongoOperations.count(query, LlmProxyMongo.class);

        // The long cast keeps page * perPage from overflowing int before skip.
        query.skip((long) page * perPage).limit(perPage);
        var items = mongoOperations
            .find(query, LlmProxyMongo.class)
            .stream()
            .map(LlmProxyDocumentMapper::toListItem)
            .toList();

        return new Page<>(items, page, items.size(), total);
    }

    /**
     * The dotted path matches when any model of any provider carries the catalog id. Ids are
     * stored as strings, hence the UUID conversion.
     */
    private static Query servingCatalogModel(UUID catalogModelId, String environmentId) {
        return new Query(Criteria.where("environmentId").is(environmentId).and("providers.models.catalogId").is(catalogModelId.toString()));
    }

    @Override
    public boolean existsByCatalogModelId(UUID catalogModelId, String environmentId) {
        return mongoOperations.exists(servingCatalogModel(catalogModelId, environmentId), LlmProxyMongo.class);
    }

    @Override
    public List<LlmProxyDetail> findByCatalogModelId(UUID catalogModelId, String environmentId) {
        return mongoOperations
            .find(servingCatalogModel(catalogModelId, environmentId), LlmProxyMongo.class)
            .stream()
            .map(LlmProxyDocumentMapper::toDetail)
            .toList();
    }

    /**
     * Matches a proxy that still configures the provider or that last deployed it. A provider
     * removed from the configuration but still recorded as deployed therefore still reports true.
     */
    @Override
    public boolean existsByProviderId(UUID providerId, String environmentId) {
        var id = providerId.toString();
        var query = new Query(
            Criteria.where("environmentId")
                .is(environmentId)
                .orOperator(Criteria.where("providers.providerId").is(id), Criteria.where(DEPLOYED_PROVIDER_IDS).is(id))
        );
        return mongoOperations.exists(query, LlmProxyMongo.class);
    }

    /**
     * Field name shared by the query, update and projection code below.
     */
    private static final String DEPLOYED_PROVIDER_IDS = "deployedProviderIds";

    @Override
    public Set<String> findIdsByProviderIds(Collection<UUID> providerIds, String environmentId) {
        // Returns early instead of sending a query with empty in lists.
        if (providerIds.isEmpty()) {
            return Set.of();
        }
        List<String> ids = providerIds.stream().map(UUID::toString).toList();
        var query = new Query(
            Criteria.where("environmentId")
                .is(environmentId)
                .orOperator(Criteria.where("providers.providerId").in(ids), Criteria.where(DEPLOYED_PROVIDER_IDS).in(ids))
        );
        // Projects to _id only, so the returned documents carry nothing useful except id().
        query.fields().include("_id");
        return mongoOperations
            .find(query, LlmProxyMongo.class)
            .stream()
            .map(LlmProxyMongo::id)
            .collect(Collectors.toSet());
    }

    /**
     * Unlike existsByProviderId, this checks configured providers only, not deployedProviderIds.
     */
    @Override
    public List<LlmProxyDetail> findByProviderId(UUID providerId, String environmentId) {
        var query = new Query(Criteria.where("environmentId").is(environmentId).and("providers.providerId").is(providerId.toString()));
        return mongoOperations.find(query, LlmProxyMongo.class).stream().map(LlmProxyDocumentMapper::toDetail).toList();
    }

    @Override
    public boolean existsByEntityId(String entityId, String environmentId) {
        var query = new Query(Criteria.where("environmentId").is(environmentId).and("entityId").is(entityId));
        return mongoOperations.exists(query, LlmProxyMongo.class);
    }

    /**
     * Replaces the whole providers array rather than merging. The reread throws the same not-found
     * exception if the proxy disappears between the update and the read.
     */
    @Override
    public LlmProxyDetail updateProviders(String llmProxyId, List<? extends LlmProvider> providers, String environmentId) {
        var now = clock.instant();
        var providerDocs = providers.stream().map(LlmProxyDocumentMapper::toProviderDocument).toList();

        var query = new Query(Criteria.where("_id").is(llmProxyId).and("environmentId").is(environmentId));
        var update = new Update().set("providers", providerDocs).set("updatedAt", now);
        var result = mongoOperations.updateFirst(query, update, LlmProxyMongo.class);

        if (result.getMatchedCount() == 0) {
            throw new LlmProxyNotFoundException(llmProxyId);
        }

        return findById(llmProxyId, environmentId).orElseThrow(() -> new LlmProxyNotFoundException(llmProxyId));
    }

    @Override
    public Optional<StoredIntent> findIntent(String id, String environmentId) {
        var query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        // Pairs the stored entityId with a command rebuilt from the document by the mapper.
        return Optional.ofNullable(mongoOperations.findOne(query, LlmProxyMongo.class)).map(doc ->
            new StoredIntent(doc.entityId(), LlmProxyDocumentMapper.toIntentCommand(doc))
        );
    }

    @Override
    public LlmProxyDetail updateFromImport(String llmProxyId, CreateLlmProxyCommand command, String environmentId) {
        var now = clock.instant();
        var providerDocs = command.providers().stream().map(LlmProxyDocumentMapper::toProviderDocument).toList();

        var query = new Query(Criteria.where("_id").is(llmProxyId).and("environmentId").is(environmentId));
        // Import overwrites name, version, description, providers and entrypoint config wholesale.
        // Fields not set here, such as entityId and deployedProviderIds, keep their stored values.
        var update = new Update()
            .set("name", command.name())
            .set("version", command.version()) // null clears
            .set("description", command.description())
            .set("providers", providerDocs)
            .set("entrypointConfig", LlmProxyDocumentMapper.toDocument(command.entrypointConfig()))
            .set("updatedAt", now);

        var result = mongoOperations.updateFirst(query, update, LlmProxyMongo.class);

        if (result.getMatchedCount() == 0) {
            throw new LlmProxyNotFoundException(llmProxyId);
        }

        return findById(llmProxyId, environmentId).orElseThrow(() -> new LlmProxyNotFoundException(llmProxyId));
    }

    /**
     * Empty both when the proxy is absent and when its stored entrypointConfig is null, because
     * Optional.map turns a null result into empty.
     */
    @Override
    public Optional<LlmEntrypointConfig> findEntrypointConfig(String llmProxyId, String environmentId) {
        var query = new Query(Criteria.where("_id").is(llmProxyId).and("environmentId").is(environmentId));
        return Optional.ofNullable(mongoOperations.findOne(query, LlmProxyMongo.class))
            .map(LlmProxyMongo::entrypointConfig)
            .map(LlmProxyDocumentMapper::toEntrypointConfig);
    }

    /**
     * A new entityId that collides with the unique environment and entity index raises
     * DuplicateKeyException here as is, since it is not caught.
     */
    @Override
    public void updateEntityId(String llmProxyId, String entityId, String environmentId) {
        var query = new Query(Criteria.where("_id").is(llmProxyId).and("environmentId").is(environmentId));
        var update = new Update().set("entityId", entityId).set("updatedAt", clock.instant());
        var result = mongoOperations.updateFirst(query, update, LlmProxyMongo.class);

        if (result.getMatchedCount() == 0) {
            throw new LlmProxyNotFoundException(llmProxyId);
        }
    }

    @Override
    public void updateEntrypointConfig(String llmProxyId, LlmEntrypointConfig entrypointConfig, String environmentId) {
        var now = clock.instant();
        var query = new Query(Criteria.where("_id").is(llmProxyId).and("environmentId").is(environmentId));
        var update = new Update().set("entrypointConfig", LlmProxyDocumentMapper.toDocument(entrypointConfig)).set("updatedAt", now);
        var result = mongoOperations.updateFirst(query, update, LlmProxyMongo.class);
        if (result.getMatchedCount() == 0) {
            throw new LlmProxyNotFoundException(llmProxyId);
        }
    }

    /**
     * findAndModify with returnNew(false) writes the new list and returns the document as it was
     * before, projected to deployedProviderIds, in one atomic step. For example, a stored [A, B]
     * with managed A and C deployed stores [A, C] and returns {A, B}. A missing proxy is not
     * upserted and yields an empty set, as does a field that was never set.
     */
    @Override
    public Set<UUID> recordDeployed(String environmentId, String apiId, List<? extends LlmProvider> deployedProviders) {
        var query = new Query(Criteria.where("_id").is(apiId).and("environmentId").is(environmentId));
        query.fields().include(DEPLOYED_PROVIDER_IDS);
        var update = new Update().set(DEPLOYED_PROVIDER_IDS, managedProviderIds(deployedProviders));
        var previous = mongoOperations.findAndModify(
            query,
            update,
            FindAndModifyOptions.options().returnNew(false),
            Document.class,
            mongoOperations.getCollectionName(LlmProxyMongo.class)
        );
        return previous == null ? Set.of() : deployedIdsOf(previous).orElse(Set.of());
    }

    /**
     * An empty Optional means the proxy is missing or the field was never recorded, while a
     * recorded empty list gives an Optional of an empty set.
     */
    @Override
    public Optional<Set<UUID>> findDeployed(String environmentId, String apiId) {
        var query = new Query(Criteria.where("_id").is(apiId).and("environmentId").is(environmentId));
        query.fields().include(DEPLOYED_PROVIDER_IDS);
        return Optional
            .ofNullable(
                mongoOperations.findOne(query, Document.class, mongoOperations.getCollectionName(LlmProxyMongo.class))
            )
            .flatMap(MongoLlmProxyRepository::deployedIdsOf);
    }

    /**
     * getList returns null when the key is absent. UUID.fromString throws IllegalArgumentException
     * on a malformed stored value.
     */
    private static Optional<Set<UUID>> deployedIdsOf(Document proxy) {
        List<String> ids = proxy.getList(DEPLOYED_PROVIDER_IDS, String.class);
        return ids == null ? Optional.empty() : Optional.of(ids.stream().map(UUID::fromString).collect(Collectors.toUnmodifiableSet()));
    }

    /**
     * Keeps only Managed providers and drops repeats in first-seen order. For example, [Managed A,
     * other, Managed A, Managed B] gives [A, B].
     */
    private static List<String> managedProviderIds(List<? extends LlmProvider> providers) {
        return providers
            .stream()
            .filter(LlmProvider.Managed.class::isInstance)
            .map(p -> ((LlmProvider.Managed) p).providerId().toString())
            .distinct()
            .toList();
    }

    /**
     * A deleted count of zero covers both a missing id and a proxy in another environment.
     */
    @Override
    public void delete(String id, String environmentId) {
        var query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
        var result = mongoOperations.remove(query, LlmProxyMongo.class);
        if (result.getDeletedCount() == 0) {
            throw new LlmProxyNotFoundException(id);
        }
    }
}
