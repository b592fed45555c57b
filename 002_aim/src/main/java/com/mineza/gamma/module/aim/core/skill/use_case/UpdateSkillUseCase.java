/*
 * Edits a skill's descriptive fields. The name is checked before the repository lookup, so a blank
 * name fails with a validation error even for an unknown id; otherwise the existing skill found by
 * environment and id is copied with the new fields and the current time, and the copy is saved and
 * returned.
 */
package com.mineza.gamma.module.aim.core.skill.use_case;

import com.mineza.gamma.module.aim.core.skill.exception.InvalidSkillPackageException;
import com.mineza.gamma.module.aim.core.skill.exception.SkillNotFoundException;
import com.mineza.gamma.module.aim.core.skill.model.Skill;
import com.mineza.gamma.module.aim.core.skill.model.UpdateSkillCommand;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class UpdateSkillUseCase {

    private final SkillRepository skillRepository;

    public Output execute(Input input) {
        UpdateSkillCommand command = input.command();
        // The @NotBlank annotation on the command only takes effect when a validator runs, so the
        // check here catches a null, empty or whitespace-only name such as three spaces.
        if (command.name() == null || command.name().isBlank()) {
            throw new InvalidSkillPackageException("name is required");
        }

        Skill existing = skillRepository.findById(input.environmentId(), input.id())
            .orElseThrow(() -> new SkillNotFoundException(input.id()));

        // Content, version, package reference and creation date are kept; description, tags and
        // metadata are replaced even when null.
        Skill updated = existing.applyMetadataUpdate(
            command.name(),
            command.description(),
            command.tags(),
            command.metadata(),
            Instant.now()
        );

        // The saved instance returned by the repository, not the local copy, goes back to the
        // caller.
        return new Output(skillRepository.save(updated));
    }

    public record Input(String environmentId, String id, UpdateSkillCommand command) {}

    public record Output(Skill skill) {}
}
