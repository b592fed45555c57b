// Stand-in for the host's type: searches the APIs of an environment.
package io.gravitee.rest.api.service.v4;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.common.Pageable;
import io.gravitee.rest.api.model.common.Sortable;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.search.query.QueryBuilder;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ApiSearchService {
    Page<GenericApiEntity> search(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        QueryBuilder<ApiEntity> apiQueryBuilder,
        Pageable pageable,
        boolean mapToFullGenericApiEntity,
        boolean manageOnly,
        Set<String> expands,
        Sortable sortable
    );

    /** The API of the environment with its definition; not found otherwise. */
    ApiEntity findById(ExecutionContext executionContext, String apiId);

    /** The API whatever its definition version; the flags ask for its plans, flows and pages. */
    GenericApiEntity findGenericById(ExecutionContext executionContext, String apiId, boolean withPlans, boolean withFlows, boolean withPages);

    /** The APIs of the environment among the ids; unknown ids are left out. */
    Set<GenericApiEntity> findGenericByEnvironmentAndIdIn(ExecutionContext executionContext, Set<String> apiIds);

    Collection<String> searchIds(ExecutionContext executionContext, String query, Map<String, Object> filters, Sortable sortable);
}
