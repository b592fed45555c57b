// Stand-in for the host's type: the management service of applications.
package io.gravitee.rest.api.service;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.application.ApplicationListItem;
import io.gravitee.rest.api.model.application.ApplicationQuery;
import io.gravitee.rest.api.model.common.Pageable;
import io.gravitee.rest.api.model.common.Sortable;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;
import java.util.Set;

public interface ApplicationService {
    ApplicationListItem create(ExecutionContext executionContext, NewApplicationEntity newApplication, String userId);

    Set<ApplicationListItem> findByIds(ExecutionContext executionContext, Collection<String> applicationIds);

    /** A null pageable gives every match on one page. */
    Page<ApplicationListItem> search(ExecutionContext executionContext, ApplicationQuery query, Sortable sortable, Pageable pageable);

    /** Archives the application: it stays, with the ARCHIVED status. */
    void archive(ExecutionContext executionContext, String applicationId);
}
