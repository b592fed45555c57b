// Stand-in for the host's type: checks flows against the policies of an API type.
package io.gravitee.apim.core.flow.domain_service;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.flow.Flow;
import java.util.List;

public interface FlowValidationDomainService {
    /** @return the flows, sanitized; throws a ValidationDomainException when one is not valid */
    List<Flow> validateAndSanitizeHttpV4(ApiType apiType, List<Flow> flows);
}
