// Stand-in for the host's type: the keys an audit entry is indexed by.
package io.gravitee.apim.core.audit.model;

public enum AuditProperties {
    API,
    API_PRODUCT,
    AI_WORKSPACE_COMPONENT,
    MCP_SERVER,
}
