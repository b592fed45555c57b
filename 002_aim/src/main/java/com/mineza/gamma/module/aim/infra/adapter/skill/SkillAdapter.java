/*
 * Converts skills between a flat core record with string ids and a catalog record whose
 * descriptive fields sit in a nested SkillDefinition. toCatalog parses ids into UUIDs and groups
 * name, description, version, tags, content and package reference into the definition, while
 * toCoreModel turns UUIDs back into strings and spreads those six definition fields onto the core
 * builder. The class keeps no state, so the one shared instance serves every caller.
 */
package com.mineza.gamma.module.aim.infra.adapter.skill;

import com.mineza.gamma.module.aim.catalog.def.SkillDefinition;
import com.mineza.gamma.module.aim.catalog.model.Skill;

import java.util.UUID;

/**
 * Translates between the skill core model ({@link com.mineza.gamma.module.aim.core.skill.model.Skill},
 * flat) and the catalog model ({@link Skill}, nested definition).
 */
public final class SkillAdapter {

    /**
     * The only instance, because the private constructor blocks creating others; it can be shared
     * freely since the adapter holds no fields.
     */
    public static final SkillAdapter INSTANCE = new SkillAdapter();

    private SkillAdapter() {}

    /** Core → catalog storage projection. */
    public Skill toCatalog(com.mineza.gamma.module.aim.core.skill.model.Skill skill) {
        // The id must be a well-formed UUID string, or UUID.fromString throws
        // IllegalArgumentException; a null sourceId or parentId stays null instead of failing the
        // parse.
        return new Skill(
                UUID.fromString(skill.id()),
                skill.slug(),
                skill.sourceId() != null ? UUID.fromString(skill.sourceId()) : null,
                skill.sourceKind(),
                skill.parentId() != null ? UUID.fromString(skill.parentId()) : null,
                skill.environmentId(),
                skill.organizationId(),
                skill.creationDate(),
                skill.updateDate(),
                skill.metadata(),
                new SkillDefinition(
                        skill.name(),
                        skill.description(),
                        skill.version(),
                        skill.tags(),
                        skill.content(),
                        skill.packageRef()));
    }

    /** Catalog storage projection → core. Definition fields flattened onto the core skill. */
    public com.mineza.gamma.module.aim.core.skill.model.Skill toCoreModel(Skill item) {
        // If the stored item has no definition, every definition-derived field on the core skill
        // comes out null rather than throwing.
        SkillDefinition def = item.definition();
        return com.mineza.gamma.module.aim.core.skill.model.Skill.builder()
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
                .name(def != null ? def.name() : null)
                .description(def != null ? def.description() : null)
                .version(def != null ? def.version() : null)
                .tags(def != null ? def.tags() : null)
                .content(def != null ? def.content() : null)
                .packageRef(def != null ? def.packageRef() : null)
                .build();
    }
}
