// Stand-in for the host's type: the content of a next-gen portal page.
package io.gravitee.repository.management.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PortalPageContent {

    public enum Type {
        GRAVITEE_MARKDOWN,
        OPENAPI,
    }

    private String id;
    private String environmentId;
    private Type type;
    private String content;
    private AutomationMetadata automationMetadata;
}
