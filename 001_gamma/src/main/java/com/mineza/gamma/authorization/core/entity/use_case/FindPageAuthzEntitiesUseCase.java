/*
 * Returns one page of filtered entities through the repository's page query, unlike
 * FindAuthzEntitiesUseCase, which reads a window after a given entity id. Filter and pageable pass
 * through unchanged, with no bound checks here.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class FindPageAuthzEntitiesUseCase {

    private final AuthzEntityRepository repository;

    public record Input(String environmentId, AuthzEntityFilter filter, Pageable pageable) {}

    public record Output(PagedResult<AuthzEntity> page) {}

    public Output execute(Input input) {
        return new Output(repository.findPage(input.environmentId(), input.filter(), input.pageable()));
    }
}
