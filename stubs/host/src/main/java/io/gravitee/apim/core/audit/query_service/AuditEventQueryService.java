// Stand-in for the host's type: the names of the events an API's audit trail can hold.
package io.gravitee.apim.core.audit.query_service;

import java.util.List;

public interface AuditEventQueryService {
    List<String> listAllApiAuditEvents();
}
