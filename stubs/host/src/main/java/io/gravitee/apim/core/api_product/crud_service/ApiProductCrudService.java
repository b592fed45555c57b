// Stand-in for the host's type: stores API products.
package io.gravitee.apim.core.api_product.crud_service;

import io.gravitee.apim.core.api_product.model.ApiProduct;

public interface ApiProductCrudService {
    /** Throws {@code NotFoundDomainException} when absent. */
    ApiProduct get(String apiProductId);

    ApiProduct create(ApiProduct apiProduct);

    ApiProduct update(ApiProduct apiProduct);

    void delete(String apiProductId);
}
