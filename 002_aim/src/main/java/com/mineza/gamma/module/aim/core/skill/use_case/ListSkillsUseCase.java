/*
 * Passes the environment, optional search query and paging values straight to the repository and
 * returns its page unchanged; a null query and any out-of-range page or size are left for the
 * repository to handle.
 */
package com.mineza.gamma.module.aim.core.skill.use_case;

import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListSkillsUseCase {

    private final SkillRepository skillRepository;

    public Output execute(Input input) {
        return new Output(skillRepository.list(input.environmentId(), input.query(), input.page(), input.perPage()));
    }

    public record Input(String environmentId, @Nullable String query, int page, int perPage) {}

    public record Output(SkillRepository.SkillPage page) {}
}
