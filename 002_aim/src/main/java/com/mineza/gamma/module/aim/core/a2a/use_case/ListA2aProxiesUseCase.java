/*
 * Returns one page of A2A proxies that match the filter criteria. Searching, paging and per-user
 * visibility, based on the admin flag and user id, are all left to the lookup service.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyListCriteria;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListA2aProxiesUseCase {

    private final A2aProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        // page and perPage are passed through unchecked here; the lookup service decides whether
        // pages count from zero or one and what limits apply.
        return new Output(lookupService.search(input.executionContext(), input.isAdmin(), input.userId(),
                input.page(), input.perPage(), input.filters()));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin,
                        int page, int perPage, A2aProxyListCriteria filters) {}

    public record Output(Page<A2aProxy> proxies) {}
}
