/*
 * Deletes a skill and then its stored package archive. The lookup uses both environment and id, so
 * when the repository finds no match for that pair a SkillNotFoundException is thrown and neither
 * the record nor any archive is touched.
 */
package com.mineza.gamma.module.aim.core.skill.use_case;

import com.mineza.gamma.module.aim.core.skill.exception.SkillNotFoundException;
import com.mineza.gamma.module.aim.core.skill.model.Skill;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteSkillUseCase {

    private final SkillRepository skillRepository;
    private final SkillPackageStore packageStore;

    public void execute(Input input) {
        Skill existing = skillRepository.findById(input.environmentId(), input.id())
            .orElseThrow(() -> new SkillNotFoundException(input.id()));
        // The id comes from the found skill, so the deletion targets the record the
        // environment-scoped lookup returned.
        skillRepository.deleteById(existing.id());
        // Skills whose packageRef is null skip the store call; the record is removed before the
        // archive.
        if (existing.packageRef() != null) {
            packageStore.delete(existing.packageRef());
        }
    }

    public record Input(String environmentId, String id) {}
}
