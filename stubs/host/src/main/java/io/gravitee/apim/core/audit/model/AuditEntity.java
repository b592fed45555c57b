// Stand-in for the host's type: one entry of the audit trail.
package io.gravitee.apim.core.audit.model;

import java.time.ZonedDateTime;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditEntity {

    private String id;
    private String organizationId;
    private String environmentId;
    private AuditReferenceType referenceType;
    private String referenceId;
    private String user;
    private Map<String, String> properties;
    private String event;
    private ZonedDateTime createdAt;
    private String patch;

    public enum AuditReferenceType {
        ORGANIZATION,
        ENVIRONMENT,
        API,
        APPLICATION,
    }
}
