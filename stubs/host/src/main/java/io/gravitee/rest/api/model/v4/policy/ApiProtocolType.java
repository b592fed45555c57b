// Stand-in for the host's type: the protocol family of an API, as policies see it.
package io.gravitee.rest.api.model.v4.policy;

public enum ApiProtocolType {
    LLM_PROXY,
    MCP_PROXY,
    A2A_PROXY,
}
