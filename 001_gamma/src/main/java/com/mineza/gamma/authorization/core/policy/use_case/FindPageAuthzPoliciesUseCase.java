/*
 * Returns one page of an environment's authorization policies. execute passes the environment,
 * filter and paging from the input record unchanged to the repository's findPage and wraps the
 * returned page in Output.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzPolicyFilter;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class FindPageAuthzPoliciesUseCase {

    private final AuthzPolicyRepository repository;

    public record Input(String environmentId, AuthzPolicyFilter filter, Pageable pageable) {}

    public record Output(PagedResult<AuthzPolicy> page) {}

    public Output execute(Input input) {
        // Nothing is defaulted or validated here, so a null filter or pageable reaches the
        // repository as it is.
        return new Output(repository.findPage(input.environmentId(), input.filter(), input.pageable()));
    }
}
