// Stand-in for the host's type: the kind of an audit entry.
package io.gravitee.apim.core.audit.model.event;

public interface AuditEvent {
    String name();
}
