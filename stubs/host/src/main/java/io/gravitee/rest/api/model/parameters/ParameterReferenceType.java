// Stand-in for the host's type: what a parameter belongs to.
package io.gravitee.rest.api.model.parameters;

public enum ParameterReferenceType {
    ORGANIZATION,
    ENVIRONMENT,
}
