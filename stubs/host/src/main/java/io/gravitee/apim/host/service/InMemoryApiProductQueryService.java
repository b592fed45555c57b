// Stand-in for the host's API product search: looks through the in-memory store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.api_product.query_service.ApiProductQueryService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiProductQueryService implements ApiProductQueryService {

    private final InMemoryApiProductCrudService store;

    public InMemoryApiProductQueryService(InMemoryApiProductCrudService store) {
        this.store = store;
    }

    @Override
    public Optional<ApiProduct> findByEnvironmentIdAndName(String environmentId, String name) {
        return findByEnvironmentId(environmentId).stream().filter(p -> name.equals(p.getName())).findFirst();
    }

    @Override
    public Map<String, Set<ApiProduct>> findProductsByApiIds(Set<String> apiIds) {
        var found = new HashMap<String, Set<ApiProduct>>();
        for (ApiProduct product : store.all()) {
            for (String apiId : product.getApiIds() == null ? Set.<String>of() : product.getApiIds()) {
                if (apiIds.contains(apiId)) {
                    found.computeIfAbsent(apiId, id -> new HashSet<>()).add(product.toBuilder().build());
                }
            }
        }
        return found;
    }

    @Override
    public List<ApiProduct> findByEnvironmentId(String environmentId) {
        return store.all().stream().filter(p -> environmentId.equals(p.getEnvironmentId())).map(p -> p.toBuilder().build()).toList();
    }
}
