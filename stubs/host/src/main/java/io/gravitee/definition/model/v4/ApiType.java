// Stand-in for the host's type: the kind of a v4 API.
package io.gravitee.definition.model.v4;

public enum ApiType {
    LLM_PROXY,
    MCP_PROXY,
    A2A_PROXY,
    HTTP_PROXY,
    AUTHZ;

    /** The type as written in definitions, e.g. "llm-proxy". */
    public String getLabel() {
        return name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
    }
}
