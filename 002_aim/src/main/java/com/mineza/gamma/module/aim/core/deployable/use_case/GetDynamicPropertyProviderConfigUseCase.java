/*
 * Returns the stored dynamic property provider config of an api, or a fixed default when the
 * repository has none, so callers always get a config and never an empty Optional.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.SslOptions;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

@UseCase
public class GetDynamicPropertyProviderConfigUseCase {

    /**
     * Fallback used when nothing is stored. The leading false leaves the provider disabled, and
     * the method is GET with no headers. Client, proxy and SSL options take their default or
     * disabled forms, and the last poll time, status and error are all null.
     */
    private static final DynamicPropertyProviderConfig DEFAULT_CONFIG = new DynamicPropertyProviderConfig(
        false,
        null,
        DynamicPropertyProviderConfig.HttpMethod.GET,
        List.of(),
        null,
        null,
        null,
        HttpClientOptions.defaults(),
        ProxyOptions.disabled(),
        SslOptions.defaults(),
        null,
        null,
        null
    );

    private final DynamicPropertyProviderConfigRepository repository;

    public GetDynamicPropertyProviderConfigUseCase(DynamicPropertyProviderConfigRepository repository) {
        this.repository = repository;
    }

    public record Input(String apiId) {}

    public record Output(DynamicPropertyProviderConfig config) {}

    public Output execute(Input input) {
        DynamicPropertyProviderConfig config = repository.findByApiId(input.apiId()).orElse(DEFAULT_CONFIG);
        return new Output(config);
    }
}
