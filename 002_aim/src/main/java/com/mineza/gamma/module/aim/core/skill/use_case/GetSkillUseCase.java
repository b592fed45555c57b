/*
 * Fetches one skill by environment and id and wraps it in Output; when the repository finds no
 * match for that pair, a SkillNotFoundException carrying the requested id is thrown instead.
 */
package com.mineza.gamma.module.aim.core.skill.use_case;

import com.mineza.gamma.module.aim.core.skill.exception.SkillNotFoundException;
import com.mineza.gamma.module.aim.core.skill.model.Skill;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetSkillUseCase {

    private final SkillRepository skillRepository;

    public Output execute(Input input) {
        Skill skill = skillRepository.findById(input.environmentId(), input.id())
            .orElseThrow(() -> new SkillNotFoundException(input.id()));
        return new Output(skill);
    }

    public record Input(String environmentId, String id) {}

    public record Output(Skill skill) {}
}
