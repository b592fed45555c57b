// Stand-in for the host's API update: stores the API and its v4 definition in the API store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.audit.model.AuditInfo;
import org.springframework.stereotype.Component;

@Component
public class InMemoryUpdateApiDomainService implements UpdateApiDomainService {

    private final ApiCrudService apiCrudService;

    public InMemoryUpdateApiDomainService(ApiCrudService apiCrudService) {
        this.apiCrudService = apiCrudService;
    }

    @Override
    public Api updateV4(Api api, AuditInfo auditInfo) {
        // auditInfo is ignored here, so no audit entry is written. The host's service writes one.
        return apiCrudService.update(api);
    }
}
