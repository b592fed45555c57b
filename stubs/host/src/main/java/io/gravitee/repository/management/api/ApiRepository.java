// Stand-in for the host's type: the stored APIs.
package io.gravitee.repository.management.api;

import io.gravitee.common.data.domain.Page;
import io.gravitee.repository.management.api.search.ApiCriteria;
import io.gravitee.repository.management.api.search.ApiFieldFilter;
import io.gravitee.repository.management.api.search.Pageable;
import io.gravitee.repository.management.model.Api;

public interface ApiRepository {
    /** @param sortable the sort order; null keeps the store's order */
    Page<Api> search(ApiCriteria criteria, Object sortable, Pageable pageable, ApiFieldFilter filter);

    java.util.Optional<Api> findById(String id) throws io.gravitee.repository.exceptions.TechnicalException;

    /** The ids of the APIs any of the criteria keeps, in the given order (null: the store's order). */
    Page<String> searchIds(java.util.List<ApiCriteria> criteria, Pageable pageable, io.gravitee.repository.management.api.search.Sortable sortable);
}
