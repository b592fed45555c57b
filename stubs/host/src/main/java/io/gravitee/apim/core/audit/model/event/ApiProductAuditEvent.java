// Stand-in for the host's type: an audit event of an API product.
package io.gravitee.apim.core.audit.model.event;

public enum ApiProductAuditEvent implements AuditEvent {
    API_PRODUCT_CREATED,
    API_PRODUCT_UPDATED,
    API_PRODUCT_DELETED,
}
