// Stand-in for the host's type: the phase of a flow a policy runs in.
package io.gravitee.rest.api.model.v4.policy;

public enum FlowPhase {
    REQUEST,
    RESPONSE,
}
