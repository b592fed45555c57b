// Stand-in for the host's API product store: keeps the API products in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_product.crud_service.ApiProductCrudService;
import io.gravitee.apim.core.api_product.model.ApiProduct;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiProductCrudService implements ApiProductCrudService {

    private final Map<String, ApiProduct> products = new ConcurrentHashMap<>();

    @Override
    public ApiProduct get(String apiProductId) {
        ApiProduct product = products.get(apiProductId);
        if (product == null) {
            throw new NotFoundDomainException("API product " + apiProductId + " not found", apiProductId);
        }
        return product.toBuilder().build();
    }

    @Override
    public ApiProduct create(ApiProduct apiProduct) {
        var now = ZonedDateTime.now();
        var created = apiProduct.toBuilder().id(apiProduct.getId() == null ? UUID.randomUUID().toString() : apiProduct.getId()).createdAt(now).updatedAt(now).build();
        products.put(created.getId(), created);
        return created.toBuilder().build();
    }

    @Override
    public ApiProduct update(ApiProduct apiProduct) {
        get(apiProduct.getId());
        var updated = apiProduct.toBuilder().updatedAt(ZonedDateTime.now()).build();
        products.put(updated.getId(), updated);
        return updated.toBuilder().build();
    }

    @Override
    public void delete(String apiProductId) {
        get(apiProductId);
        products.remove(apiProductId);
    }

    /** Marks the product deployed as it stands now. */
    public void markDeployed(String apiProductId) {
        products.computeIfPresent(apiProductId, (id, p) -> p.toBuilder().deployedAt(ZonedDateTime.now()).build());
    }

    Collection<ApiProduct> all() {
        return products.values();
    }
}
