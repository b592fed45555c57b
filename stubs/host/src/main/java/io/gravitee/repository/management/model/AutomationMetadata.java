// Stand-in for the host's type: what a portal page content was generated for.
package io.gravitee.repository.management.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AutomationMetadata {
    private AutomationTargetReferenceType referenceType;
    private String referenceId;
}
