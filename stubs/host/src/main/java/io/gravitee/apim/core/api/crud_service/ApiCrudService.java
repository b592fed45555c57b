// Stand-in for the host's type: reads APIs.
package io.gravitee.apim.core.api.crud_service;

import io.gravitee.apim.core.api.model.Api;

public interface ApiCrudService {
    /** Throws a not-found exception when absent. */
    Api get(String id);

    boolean existsById(String id);

    Api create(Api api);

    Api update(Api api);
}
