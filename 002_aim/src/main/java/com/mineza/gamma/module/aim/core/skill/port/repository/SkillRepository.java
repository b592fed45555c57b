/*
 * Persistence port for skills. Lookup and listing take an environment id, while deletion takes
 * only the skill id, so callers look the skill up in its environment before deleting it; save
 * returns the stored instance, which callers hand back.
 */
package com.mineza.gamma.module.aim.core.skill.port.repository;

import com.mineza.gamma.module.aim.core.skill.model.Skill;

import java.util.List;
import java.util.Optional;

public interface SkillRepository {

    Optional<Skill> findById(String environmentId, String id);

    SkillPage list(String environmentId, String query, int page, int perPage);

    Skill save(Skill skill);

    boolean deleteById(String id);

    record SkillPage(List<Skill> content, int pageNumber, int pageElements, long totalElements) {}
}
