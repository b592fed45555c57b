// Stand-in for the host's API authorization: a user sees and manages the APIs of the environment it is primary owner of.
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiAuthorizationService implements ApiAuthorizationService {

    private final InMemoryApiRepository apiRepository;
    private final InMemoryApiPrimaryOwnerDomainService primaryOwners;

    public InMemoryApiAuthorizationService(InMemoryApiRepository apiRepository, InMemoryApiPrimaryOwnerDomainService primaryOwners) {
        this.apiRepository = apiRepository;
        this.primaryOwners = primaryOwners;
    }

    @Override
    public Set<String> findApiIdsByUserId(ExecutionContext executionContext, String userId, Object apiQuery, boolean manageOnly) {
        // The apiQuery and manageOnly arguments are ignored here; only primary ownership in the
        // current environment counts, whereas the host's service also filters by the query and by
        // manage rights.
        Set<String> owned = primaryOwners.apiIdsOwnedBy(userId);
        return apiRepository
            .findByEnvironment(executionContext.getEnvironmentId())
            .stream()
            .map(api -> api.getId())
            .filter(owned::contains)
            .collect(Collectors.toSet());
    }

    @Override
    public Set<String> findAccessibleApiIdsForUser(ExecutionContext executionContext, String userId, Set<String> apiIds) {
        Set<String> visible = findApiIdsByUserId(executionContext, userId, null, false);
        return apiIds.stream().filter(visible::contains).collect(Collectors.toSet());
    }
}
