// Stand-in for the host's type: a page of an API's audit trail, newest first, with the names of the users and references it mentions.
package io.gravitee.apim.core.audit.use_case;

import io.gravitee.apim.core.api.model.ApiAuditQueryFilters;
import io.gravitee.apim.core.audit.model.AuditEntity;
import io.gravitee.rest.api.model.common.Pageable;
import java.util.List;
import java.util.Map;

public interface SearchApiAuditUseCase {
    record Input(ApiAuditQueryFilters filters, Pageable pageable) {}

    /** metadata: SearchAuditDomainService.nameMetadataKey(type, id) -> name. */
    record Output(List<AuditEntity> data, Map<String, String> metadata, long total) {}

    Output execute(Input input);
}
