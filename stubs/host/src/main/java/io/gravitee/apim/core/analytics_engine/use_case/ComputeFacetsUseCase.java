// Stand-in for the host's type: computes gateway analytics grouped by facet.
package io.gravitee.apim.core.analytics_engine.use_case;

import io.gravitee.apim.core.analytics_engine.model.FacetsRequest;
import io.gravitee.apim.core.analytics_engine.model.FacetsResponse;
import io.gravitee.apim.core.audit.model.AuditInfo;

public interface ComputeFacetsUseCase {
    record Input(AuditInfo auditInfo, FacetsRequest request) {}

    record Output(FacetsResponse response) {}

    Output execute(Input input);
}
