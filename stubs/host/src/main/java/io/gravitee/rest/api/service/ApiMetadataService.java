// Stand-in for the host's type: the metadata of APIs, over the environment's default metadata.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.ApiMetadataEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;

public interface ApiMetadataService {
    /** The environment's default entries merged with the API's own. */
    List<ApiMetadataEntity> findAllByApi(ExecutionContext executionContext, String apiId);

    /** The key is derived from the name. */
    ApiMetadataEntity create(ExecutionContext executionContext, ApiMetadataEntity metadata);

    ApiMetadataEntity update(ExecutionContext executionContext, ApiMetadataEntity metadata);

    void delete(ExecutionContext executionContext, String apiId, String key);
}
