// Stand-in for the host's API store: keeps the APIs in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.exception.ApiNotFoundException;
import io.gravitee.apim.core.api.model.Api;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiCrudService implements ApiCrudService {

    private final Map<String, Api> apis = new ConcurrentHashMap<>();

    @Override
    public Api get(String id) {
        Api api = apis.get(id);
        if (api == null) {
            throw new ApiNotFoundException(id);
        }
        return api;
    }

    @Override
    public boolean existsById(String id) {
        return apis.containsKey(id);
    }

    @Override
    public Api create(Api api) {
        apis.put(api.getId(), api);
        return api;
    }

    @Override
    public Api update(Api api) {
        get(api.getId());
        apis.put(api.getId(), api);
        return api;
    }
}
