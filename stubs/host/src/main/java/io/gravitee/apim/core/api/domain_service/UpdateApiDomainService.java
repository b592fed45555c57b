// Stand-in for the host's type: stores the changes of a v4 API.
package io.gravitee.apim.core.api.domain_service;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.audit.model.AuditInfo;

public interface UpdateApiDomainService {
    Api updateV4(Api api, AuditInfo auditInfo);
}
