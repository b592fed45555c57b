/*
 * Stores MCP proxy records in MongoDB through MongoOperations, using McpProxyDocumentMapper to
 * convert between McpProxyMongo documents and McpProxyGammaRecord. Every lookup, update and delete
 * pairs its key with environmentId, so a record in another environment behaves as if it did not
 * exist. Updates are partial $set operations through updateFirst; most throw
 * McpProxyNotFoundException when nothing matched, while updateFromImport and deleteById do nothing
 * in that case. Protocol-version writes keep the legacy scalar protocolVersion in step with the
 * version lists through McpStudioProtocolVersions.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaFilter;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyRestoredIntent;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.mcp.document.McpProxyDocumentMapper;
import com.mineza.gamma.module.aim.infra.repository.mcp.document.McpProxyMongo;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

@RequiredArgsConstructor
public class MongoMcpProxyRepository implements GammaMcpProxyRepository {

	private final MongoOperations mongoOperations;

	/**
	 * Runs once after construction and creates the named ascending indexes on environmentId and
	 * entityId if they are not already there; these match the fields the queries below filter on.
	 */
	@PostConstruct
	void ensureIndexes() {
		IndexOperations indexOps = mongoOperations.indexOps(McpProxyMongo.class);
		indexOps.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC).named("aim_mcp_proxies_envId_idx"));
		indexOps.ensureIndex(new Index().on("entityId", Sort.Direction.ASC).named("aim_mcp_proxies_entityId_idx"));
	}

	@Override
	public McpProxyGammaRecord save(
			CreateMcpProxyCommand command,
			String apiId,
			String environmentId,
			String organizationId,
			String userId,
			Instant now,
			@Nullable McpAmProvisionSnapshot amProvision
	) {
		McpProxyMongo doc = McpProxyDocumentMapper.toDocument(apiId, command, environmentId, organizationId, userId, now, amProvision);
		// insert, unlike save, never overwrites; an existing _id makes it fail, and the failure is
		// not caught here.
		McpProxyMongo saved = mongoOperations.insert(doc);
		return McpProxyDocumentMapper.toGammaRecord(saved);
	}

	@Override
	public McpProxyGammaRecord saveStudio(
			CreateMcpStudioCommand command,
			@Nullable String enrichedSpecJson,
			String apiId,
			String environmentId,
			String organizationId,
			String userId,
			Instant now,
			@Nullable McpAmProvisionSnapshot amProvision
	) {
		McpProxyMongo doc = McpProxyDocumentMapper.toStudioDocument(apiId, command, enrichedSpecJson, environmentId, organizationId, userId, now, amProvision);
		McpProxyMongo saved = mongoOperations.insert(doc);
		return McpProxyDocumentMapper.toGammaRecord(saved);
	}

	@Override
	public Optional<McpProxyGammaRecord> findById(String id, String environmentId) {
		// The environmentId condition means an id that exists only in another environment yields
		// an empty Optional.
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		return Optional.ofNullable(mongoOperations.findOne(query, McpProxyMongo.class)).map(McpProxyDocumentMapper::toGammaRecord);
	}

	@Override
	public List<McpProxyGammaRecord> findByEntityId(String entityId, String environmentId) {
		Query query = new Query(Criteria.where("entityId").is(entityId).and("environmentId").is(environmentId));
		return mongoOperations.find(query, McpProxyMongo.class)
				.stream()
				.map(McpProxyDocumentMapper::toGammaRecord)
				.toList();
	}

	@Override
	public List<McpProxyGammaRecord> findByIds(Collection<String> ids, String environmentId) {
		// An empty id collection returns an empty list without sending a query.
		if (ids.isEmpty()) {
			return List.of();
		}
		Query query = new Query(Criteria.where("_id").in(ids).and("environmentId").is(environmentId));
		return mongoOperations.find(query, McpProxyMongo.class)
				.stream()
				.map(McpProxyDocumentMapper::toGammaRecord)
				.toList();
	}

	@Override
	public List<String> findIdsByGammaFilter(String environmentId, McpProxyGammaFilter filter, @Nullable Set<String> accessibleIds) {
		Criteria criteria = Criteria.where("environmentId").is(environmentId);
		// The mode is stored as the enum name, so it is compared as a string.
		if (filter.mode() != null) {
			criteria = criteria.and("mode").is(filter.mode().name());
		}
		// A null set means no access restriction; an empty set means nothing is accessible, so the
		// result is empty and no query is sent.
		if (accessibleIds != null) {
			if (accessibleIds.isEmpty()) {
				return List.of();
			}
			criteria = criteria.and("_id").in(accessibleIds);
		}
		Query query = new Query(criteria);
		// Only _id is fetched, so the mapped documents carry nothing but their id.
		query.fields().include("_id");
		return mongoOperations.find(query, McpProxyMongo.class)
				.stream()
				.map(McpProxyMongo::id)
				.toList();
	}

	@Override
	public void updateFromImport(String id, String name, @Nullable String description, String contextPath, @Nullable String serverUrl, @Nullable Map<String, Object> upstreamAuth, String environmentId) {
		// No matched-count check follows, so an unknown id or wrong environment is silently
		// ignored.
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		Update update = new Update()
				.set("name", name)
				.set("description", description)
				.set("contextPath", contextPath)
				.set("updatedAt", Instant.now());
		// Connection fields are written only when serverUrl is given; in that case a null
		// upstreamAuth clears the stored value.
		if (serverUrl != null) {
			update.set("serverUrl", serverUrl)
					.set("upstreamAuth", upstreamAuth);
		}
		mongoOperations.updateFirst(query, update, McpProxyMongo.class);
	}

	@Override
	public boolean existsByEntityId(String entityId, String environmentId) {
		Query query = new Query(Criteria.where("entityId").is(entityId).and("environmentId").is(environmentId));
		return mongoOperations.exists(query, McpProxyMongo.class);
	}

	@Override
	public McpProxyGammaRecord duplicate(String sourceApiId, String newApiId, String newEntityId, String newContextPath,
	                                     String environmentId, String organizationId, String primaryOwnerUserId, Instant now) {
		Query sourceQuery = new Query(Criteria.where("_id").is(sourceApiId).and("environmentId").is(environmentId));
		// The source must be in the same environment; otherwise McpProxyNotFoundException is
		// thrown before anything is inserted.
		McpProxyMongo source = Optional.ofNullable(mongoOperations.findOne(sourceQuery, McpProxyMongo.class))
				.orElseThrow(() -> new McpProxyNotFoundException(sourceApiId));
		McpProxyMongo clone = McpProxyDocumentMapper.toDuplicateDocument(source, newApiId, newEntityId, newContextPath, organizationId, primaryOwnerUserId, now);
		try {
			return McpProxyDocumentMapper.toGammaRecord(mongoOperations.insert(clone));
		} catch (DuplicateKeyException e) {
			throw new McpProxyAlreadyExistsException(newApiId);
		}
	}

	@Override
	public void updateConnection(String id, String serverUrl, @Nullable Map<String, Object> upstreamAuth, String environmentId) {
		Instant now = Instant.now();
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		// Unlike the version updates, a null upstreamAuth is written as null here and erases the
		// stored value.
		Update update = new Update()
				.set("serverUrl", serverUrl)
				.set("upstreamAuth", upstreamAuth)
				.set("updatedAt", now);
		var result = mongoOperations.updateFirst(query, update, McpProxyMongo.class);
		// Matched count, not modified count, is checked, so writing the same values again still
		// succeeds.
		if (result.getMatchedCount() == 0) {
			throw new McpProxyNotFoundException(id);
		}
	}

	@Override
	public void updateEntrypoints(String id, String contextPath, String environmentId) {
		Instant now = Instant.now();
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		// Only contextPath and the timestamp change; the other entrypoint data is left as stored.
		Update update = new Update()
				.set("contextPath", contextPath)
				.set("updatedAt", now);
		var result = mongoOperations.updateFirst(query, update, McpProxyMongo.class);
		if (result.getMatchedCount() == 0) {
			throw new McpProxyNotFoundException(id);
		}
	}

	@Override
	public void updateGeneral(String id, String name, @Nullable String description, String environmentId) {
		Instant now = Instant.now();
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		Update update = new Update()
				.set("name", name)
				.set("description", description)
				.set("updatedAt", now);
		var result = mongoOperations.updateFirst(query, update, McpProxyMongo.class);
		if (result.getMatchedCount() == 0) {
			throw new McpProxyNotFoundException(id);
		}
	}

	@Override
	public void updateProtocolVersions(
			String id,
			Set<McpProtocolVersion> entrypointVersions,
			@Nullable Set<McpProtocolVersion> endpointVersions,
			String environmentId
	) {
		// Example: with entrypoint versions {A, B} and endpoint versions null, protocolVersion
		// becomes the highest of A and B and endpointProtocolVersions keeps its stored value.
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));

		// The legacy scalar protocolVersion is written alongside the sets, as the highest endpoint
		// version when present, otherwise the highest entrypoint version.
		McpProtocolVersion legacy = McpStudioProtocolVersions.highest(endpointVersions != null ? endpointVersions : entrypointVersions);

		Update update = new Update()
				.set("supportedProtocolVersions", McpStudioProtocolVersions.toSortedValues(entrypointVersions))
				.set("protocolVersion", legacy.value())
				.set("updatedAt", Instant.now());

		// Left untouched (not nulled) when null, so an existing value is not erased.
		if (endpointVersions != null) {
			update.set("endpointProtocolVersions", McpStudioProtocolVersions.toSortedValues(endpointVersions));
		}

		var result = mongoOperations.updateFirst(query, update, McpProxyMongo.class);
		if (result.getMatchedCount() == 0) {
			throw new McpProxyNotFoundException(id);
		}
	}

	@Override
	public void updateFromRollback(String id, McpProxyRestoredIntent restored, String environmentId) {
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));

		// Proxy-only connection payload; when null, serverUrl, upstreamAuth and
		// endpointProtocolVersions are left untouched rather than nulled.
		McpProxyRestoredIntent.Connection connection = restored.connection();

		McpProtocolVersion legacy = McpStudioProtocolVersions.highest(connection != null ? connection.endpointVersions() : restored.entrypointVersions());

		// contextPath, the entrypoint versions and protocolVersion are always overwritten from the
		// restored intent, whether or not a connection is present.
		Update update = new Update()
				.set("contextPath", restored.contextPath())
				.set("supportedProtocolVersions", McpStudioProtocolVersions.toSortedValues(restored.entrypointVersions()))
				.set("protocolVersion", legacy.value())
				.set("updatedAt", Instant.now());
		if (connection != null) {
			// When a connection is present, a null upstreamAuth in it clears the stored value.
			update.set("serverUrl", connection.serverUrl())
					.set("upstreamAuth", connection.upstreamAuth())
					.set("endpointProtocolVersions", McpStudioProtocolVersions.toSortedValues(connection.endpointVersions()));
		}
		var result = mongoOperations.updateFirst(query, update, McpProxyMongo.class);
		if (result.getMatchedCount() == 0) {
			throw new McpProxyNotFoundException(id);
		}
	}

	@Override
	public void deleteById(String id, String environmentId) {
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		// The delete result is not checked, so deleting a missing record does not raise an error.
		mongoOperations.remove(query, McpProxyMongo.class);
	}

	@Override
	public List<StoredStudioBackend> findStudioBackends(String id, String environmentId) {
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		McpProxyMongo doc = mongoOperations.findOne(query, McpProxyMongo.class);
		// A missing record gives an empty list, the same result as a record that has no backends.
		if (doc == null) {
			return List.of();
		}
		return McpProxyDocumentMapper.toStoredStudioBackends(doc.backends());
	}

	@Override
	public List<String> findStudioIdsUsingCatalogSource(UUID catalogSourceId, String environmentId) {
		Query query = new Query(
				Criteria.where("environmentId").is(environmentId)
						.and("mode").is(McpProxyMode.STUDIO.name())
						.and("backends.catalogSourceId").is(catalogSourceId.toString()));
		query.fields().include("_id");
		return mongoOperations.find(query, McpProxyMongo.class)
				.stream()
				.map(McpProxyMongo::id)
				.toList();
	}

	@Override
	public void updateStudioSpecification(String id, String enrichedSpecJson, List<? extends McpStudioBackend> backends, String environmentId, Instant now) {
		Query query = new Query(Criteria.where("_id").is(id).and("environmentId").is(environmentId));
		// The specification and the whole backends array are replaced together, so stale backend
		// entries do not survive alongside a new specification.
		Update update = new Update()
				.set("specification", enrichedSpecJson)
				.set("backends", McpProxyDocumentMapper.toStudioBackends(backends))
				.set("updatedAt", now);
		var result = mongoOperations.updateFirst(query, update, McpProxyMongo.class);
		if (result.getMatchedCount() == 0) {
			throw new McpProxyNotFoundException(id);
		}
	}

	@Override
	public List<ReferencingProxy> findReferencingCatalogItem(UUID itemId, String environmentId) {
		Query query = new Query(
				Criteria.where("environmentId").is(environmentId)
						.and("specification").regex(Pattern.quote(itemId.toString())));
		// Only these fields are fetched, plus _id, which MongoDB returns unless it is excluded.
		query.fields().include("name").include("contextPath").include("updatedAt");
		// Newest first; _id breaks ties between equal timestamps, which keeps the order stable.
		query.with(Sort.by(Sort.Direction.DESC, "updatedAt").and(Sort.by(Sort.Direction.ASC, "_id")));
		return mongoOperations.find(query, McpProxyMongo.class)
				.stream()
				.map(doc -> new ReferencingProxy(doc.id(), doc.name(), doc.contextPath(), doc.updatedAt()))
				.toList();
	}
}
