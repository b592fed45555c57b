/*
 * Returns one page of sync runs for an environment, optionally narrowed by a filter. It checks
 * that the environment id is not blank and that paging is given, then passes all three values to
 * the run repository and wraps the page it returns.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRunFilter;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;

import io.gravitee.apim.core.UseCase;

import java.util.Objects;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class FindPageScimSyncRunsUseCase {

    private final ScimSyncRunRepository runRepository;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        // The filter is not checked here, so a null filter goes to the repository as it is; only
        // paging is required.
        Objects.requireNonNull(input.pageable(), "pageable must not be null");
        // The repository's page is returned without being copied or changed.
        return new Output(runRepository.findPage(input.environmentId(), input.filter(), input.pageable()));
    }

    public record Input(String environmentId, ScimSyncRunFilter filter, Pageable pageable) {}

    public record Output(PagedResult<ScimSyncRun> page) {}
}
