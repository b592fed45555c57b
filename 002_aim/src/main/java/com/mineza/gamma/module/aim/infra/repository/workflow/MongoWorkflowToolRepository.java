/*
 * Stores workflow tools as Mongo documents. `WorkflowToolMongo` converts between the domain model
 * and the stored document. Each query filters on `environmentId`. Auth profile lookups match
 * inside the embedded `sourceAuth` array, so no side collection is needed.
 */
package com.mineza.gamma.module.aim.infra.repository.workflow;

import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolAlreadyExistsException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.infra.repository.workflow.document.WorkflowToolMongo;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@RequiredArgsConstructor
public class MongoWorkflowToolRepository implements WorkflowToolRepository {

    private final MongoOperations mongoOperations;

    /**
     * Runs once after construction. The unique compound index on `environmentId` and `entityId`
     * makes a second tool with the same entity id in an environment fail with
     * `DuplicateKeyException`, which `save` translates.
     */
    @PostConstruct
    void ensureIndexes() {
        IndexOperations indexOps = mongoOperations.indexOps(WorkflowToolMongo.class);
        indexOps.ensureIndex(new Index().on("environmentId", Sort.Direction.ASC));
        indexOps.ensureIndex(new Index()
            .on("environmentId", Sort.Direction.ASC)
            .on("entityId", Sort.Direction.ASC)
            .unique());
    }

    @Override
    public WorkflowTool save(WorkflowTool tool) {
        try {
            // Mongo `save` inserts or replaces by `_id`; the saved document is converted back and
            // returned.
            return mongoOperations.save(WorkflowToolMongo.fromDomain(tool)).toDomain();
        } catch (DuplicateKeyException e) {
            throw new WorkflowToolAlreadyExistsException(tool.entityId(), e);
        }
    }

    @Override
    public Optional<WorkflowTool> findById(String environmentId, UUID id) {
        Query query = Query.query(Criteria.where("_id").is(id.toString()).and("environmentId").is(environmentId));
        return Optional.ofNullable(mongoOperations.findOne(query, WorkflowToolMongo.class))
            .map(WorkflowToolMongo::toDomain);
    }

    @Override
    public WorkflowToolRepository.Page findByEnvironment(String environmentId, int page, int perPage) {
        Criteria criteria = Criteria.where("environmentId").is(environmentId);
        // The count and the page query are separate calls. The skip is computed as a long, and
        // pages start at 1: page 3 with 20 per page skips 40.
        long total = mongoOperations.count(Query.query(criteria), WorkflowToolMongo.class);
        Query query = Query.query(criteria)
            .with(Sort.by(Sort.Direction.DESC, "updatedAt").and(Sort.by(Sort.Direction.ASC, "_id")))
            .skip((long) (page - 1) * perPage)
            .limit(perPage);
        List<WorkflowTool> content = mongoOperations.find(query, WorkflowToolMongo.class).stream()
            .map(WorkflowToolMongo::toDomain)
            .toList();
        return new WorkflowToolRepository.Page(content, total);
    }

    @Override
    public boolean existsByAuthProfileId(String environmentId, UUID authProfileId) {
        // The dotted path matches a tool when any element of its `sourceAuth` array has this
        // profile id.
        Criteria criteria = Criteria
            .where("environmentId").is(environmentId)
            .and("sourceAuth.authProfileId").is(authProfileId.toString());
        return mongoOperations.exists(Query.query(criteria), WorkflowToolMongo.class);
    }

    @Override
    public List<WorkflowToolRepository.ReferencingTool> findByAuthProfileId(String environmentId, UUID authProfileId) {
        Criteria criteria = Criteria
            .where("environmentId").is(environmentId)
            .and("sourceAuth.authProfileId").is(authProfileId.toString());
        Query query = Query.query(criteria)
            .with(Sort.by(Sort.Direction.DESC, "updatedAt").and(Sort.by(Sort.Direction.ASC, "_id")));
        // The projection loads only these fields plus `_id`, which Mongo includes by default. The
        // other fields stay unset on the returned documents.
        query.fields().include("name").include("publishedMcpToolId").include("updatedAt");
        return mongoOperations.find(query, WorkflowToolMongo.class).stream()
            .map(doc -> new WorkflowToolRepository.ReferencingTool(
                UUID.fromString(doc.getId()),
                doc.getName(),
                doc.getPublishedMcpToolId() == null ? null : UUID.fromString(doc.getPublishedMcpToolId())))
            .toList();
    }

    @Override
    public void deleteById(String environmentId, UUID id) {
        // Matches on both id and environment. When nothing matches, nothing is removed and no
        // error is raised.
        mongoOperations.remove(
            Query.query(Criteria.where("_id").is(id.toString()).and("environmentId").is(environmentId)),
            WorkflowToolMongo.class);
    }
}
