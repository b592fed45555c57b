/*
 * Adapts the generic catalog item store to the core skill repository port. Reads and listings
 * fetch catalog items, keep only those that are catalog `Skill` instances, and convert them to
 * core `Skill` objects through `SkillAdapter`. Saves convert the other way. Every call goes
 * straight to `CatalogItemRepository`, and the class holds no state beyond that dependency.
 */
package com.mineza.gamma.module.aim.infra.repository.skill;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.skill.model.Skill;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;
import com.mineza.gamma.module.aim.infra.adapter.skill.SkillAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SkillCatalogRepository implements SkillRepository {

    private static final String KIND = "skill";

    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<Skill> findById(String environmentId, String id) {
        // `UUID.fromString` throws `IllegalArgumentException` on a malformed id. An item stored
        // under this id that is not a catalog `Skill` yields an empty result, not an error.
        return catalogItemRepository.findById(environmentId, UUID.fromString(id))
            .filter(com.mineza.gamma.module.aim.catalog.model.Skill.class::isInstance)
            .map(com.mineza.gamma.module.aim.catalog.model.Skill.class::cast)
            .map(SkillAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public SkillPage list(String environmentId, String query, int pageNumber, int pageSize) {
        // A null or blank query lists every item of kind "skill". Any other query runs a text
        // search, still limited to that kind.
        Page<CatalogItem> page = (query != null && !query.isBlank())
            ? catalogItemRepository.textSearch(environmentId, query, KIND, pageNumber, pageSize)
            : catalogItemRepository.findByKind(environmentId, KIND, pageNumber, pageSize);
        List<Skill> skills = page.content().stream()
            .filter(com.mineza.gamma.module.aim.catalog.model.Skill.class::isInstance)
            .map(com.mineza.gamma.module.aim.catalog.model.Skill.class::cast)
            .map(SkillAdapter.INSTANCE::toCoreModel)
            .toList();
        // Page number, element count and total are copied from the catalog page, not recomputed
        // from the filtered `skills` list.
        return new SkillPage(skills, page.pageNumber(), page.pageElements(), page.totalElements());
    }

    @Override
    public Skill save(Skill skill) {
        catalogItemRepository.save(SkillAdapter.INSTANCE.toCatalog(skill));
        // Returns the caller's object, not anything the catalog store hands back.
        return skill;
    }

    @Override
    public boolean deleteById(String id) {
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }
}
