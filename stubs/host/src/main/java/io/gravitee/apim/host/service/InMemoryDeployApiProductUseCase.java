// Stand-in for the host's API product deployment: records the deployment time on the product.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_product.use_case.DeployApiProductUseCase;
import org.springframework.stereotype.Component;

@Component
public class InMemoryDeployApiProductUseCase implements DeployApiProductUseCase {

    private final InMemoryApiProductCrudService store;

    public InMemoryDeployApiProductUseCase(InMemoryApiProductCrudService store) {
        this.store = store;
    }

    @Override
    public void execute(Input input) {
        store.get(input.apiProductId());
        store.markDeployed(input.apiProductId());
    }
}
