// Stand-in for the host's type: searches the audit entries of an API product.
package io.gravitee.apim.core.audit.use_case;

import io.gravitee.apim.core.api_product.model.ApiProductAuditQueryFilters;
import io.gravitee.apim.core.audit.model.AuditEntity;
import io.gravitee.rest.api.model.common.Pageable;
import java.util.List;
import java.util.Map;

public interface SearchApiProductAuditUseCase {
    record Input(ApiProductAuditQueryFilters filters, Pageable pageable) {}

    /** One page of entries, newest first, the names of the references they mention, and the total. */
    record Output(List<AuditEntity> data, Map<String, String> metadata, long total) {}

    Output execute(Input input);
}
