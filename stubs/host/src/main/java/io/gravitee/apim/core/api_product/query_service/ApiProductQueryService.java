// Stand-in for the host's type: searches API products.
package io.gravitee.apim.core.api_product.query_service;

import io.gravitee.apim.core.api_product.model.ApiProduct;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface ApiProductQueryService {
    Optional<ApiProduct> findByEnvironmentIdAndName(String environmentId, String name);

    /** For each API id, the products that carry it (APIs no product carries are left out). */
    Map<String, Set<ApiProduct>> findProductsByApiIds(Set<String> apiIds);

    List<ApiProduct> findByEnvironmentId(String environmentId);
}
