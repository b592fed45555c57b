/*
 * Returns one page of an environment's auth profiles, passing the optional query and the paging
 * values straight to the repository without checking or defaulting them.
 */
package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;

import io.gravitee.apim.core.UseCase;

import org.jspecify.annotations.Nullable;

/** Lists the auth profiles of an environment, optionally filtered by a query. */
@UseCase
public class ListAuthProfilesUseCase {
    private final AuthProfileRepository repository;

    public ListAuthProfilesUseCase(AuthProfileRepository repository) {
        this.repository = repository;
    }

    public record Input(String environmentId, @Nullable String query, int page, int perPage) {}

    /**
     * The repository Page is wrapped as is, so content and totalElements arrive exactly as the
     * repository computed them.
     */
    public record Output(AuthProfileRepository.Page page) {}

    public Output execute(Input input) {
        return new Output(repository.findByEnvironment(input.environmentId(), input.query(), input.page(), input.perPage()));
    }
}
