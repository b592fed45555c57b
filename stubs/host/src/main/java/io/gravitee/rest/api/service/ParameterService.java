// Stand-in for the host's type: the platform's settings (parameters) service.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.parameters.Key;
import io.gravitee.rest.api.model.parameters.ParameterReferenceType;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ParameterService {
    /** The value of the key for the context's organization or environment, or null when it is not set. */
    String find(ExecutionContext executionContext, Key key, ParameterReferenceType referenceType);
}
