package com.mineza.gamma.module.aim.infra.adapter.knowledge;

import com.mineza.gamma.module.aim.catalog.def.KnowledgeDefinition;
import com.mineza.gamma.module.aim.catalog.model.Knowledge;

import java.util.UUID;

/**
 * Bidirectional adapter between the catalog {@link Knowledge} and the core
 * knowledge model {@link com.mineza.gamma.module.aim.core.knowledge.model.Knowledge}.
 *
 * <p>String ids on the core side map to {@link UUID}s on the catalog side; the
 * descriptive fields (name, description, type, uri, content) are grouped into a
 * {@link KnowledgeDefinition} on the catalog side.
 */
public final class KnowledgeAdapter {

    /**
     * Stateless singleton. The private constructor below makes this the only instance.
     */
    public static final KnowledgeAdapter INSTANCE = new KnowledgeAdapter();

    private KnowledgeAdapter() {}

    /** Projects a core knowledge onto the catalog {@link Knowledge}. */
    public Knowledge toCatalog(com.mineza.gamma.module.aim.core.knowledge.model.Knowledge knowledge) {
        // UUID.fromString rejects ids that are not UUIDs. The id is converted without a null
        // check, so it must be present; sourceId and parentId may be null and stay null.
        return new Knowledge(
                UUID.fromString(knowledge.id()),
                knowledge.slug(),
                knowledge.sourceId() != null ? UUID.fromString(knowledge.sourceId()) : null,
                knowledge.sourceKind(),
                knowledge.parentId() != null ? UUID.fromString(knowledge.parentId()) : null,
                knowledge.environmentId(),
                knowledge.organizationId(),
                knowledge.creationDate(),
                knowledge.updateDate(),
                knowledge.metadata(),
                new KnowledgeDefinition(
                        knowledge.name(),
                        knowledge.description(),
                        knowledge.type(),
                        knowledge.uri(),
                        knowledge.content()));
    }

    /**
     * Maps a catalog {@link Knowledge} back to the core knowledge model; the
     * definition fields are {@code null} when the catalog item has no definition.
     */
    public com.mineza.gamma.module.aim.core.knowledge.model.Knowledge toCoreModel(
            com.mineza.gamma.module.aim.catalog.model.Knowledge item) {
        // A missing definition is allowed. Each definition field then maps to null, so name,
        // description, type, uri and content can all be null on the core side.
        KnowledgeDefinition definition = item.definition();
        return com.mineza.gamma.module.aim.core.knowledge.model.Knowledge.builder()
                .id(item.id().toString())
                .slug(item.slug())
                .sourceId(item.sourceId() != null ? item.sourceId().toString() : null)
                .sourceKind(item.sourceKind())
                .parentId(item.parentId() != null ? item.parentId().toString() : null)
                .environmentId(item.environmentId())
                .organizationId(item.organizationId())
                .creationDate(item.creationDate())
                .updateDate(item.updateDate())
                .metadata(item.metadata())
                .name(definition != null ? definition.name() : null)
                .description(definition != null ? definition.description() : null)
                .type(definition != null ? definition.type() : null)
                .uri(definition != null ? definition.uri() : null)
                .content(definition != null ? definition.content() : null)
                .build();
    }
}
