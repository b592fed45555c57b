// Stand-in for the host's type: io.gravitee.authz.engine.errors.ErrorKind (why a policy could not be evaluated).
package io.gravitee.authz.engine.errors;

public enum ErrorKind {
    RECORD_ATTR_DOES_NOT_EXIST,
    MISSING_ATTRIBUTE,
    MISSING_ENTITY,
    TYPE_ERROR,
}
