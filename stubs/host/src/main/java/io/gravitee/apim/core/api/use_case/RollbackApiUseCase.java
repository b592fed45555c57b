// Stand-in for the host's type: puts an API back to the definition an earlier deployment event holds.
package io.gravitee.apim.core.api.use_case;

import io.gravitee.apim.core.audit.model.AuditInfo;

public interface RollbackApiUseCase {
    record Input(String eventId, AuditInfo auditInfo) {}

    void execute(Input input);
}
