// Stand-in for the host's type: which APIs a user may see or manage.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Set;

public interface ApiAuthorizationService {
    Set<String> findApiIdsByUserId(ExecutionContext executionContext, String userId, Object apiQuery, boolean manageOnly);

    /** Those of the given API ids the user may see. */
    Set<String> findAccessibleApiIdsForUser(ExecutionContext executionContext, String userId, Set<String> apiIds);
}
