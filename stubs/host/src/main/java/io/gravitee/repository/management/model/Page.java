// Stand-in for the host's type: a documentation page as the management repository stores it.
package io.gravitee.repository.management.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Page {
    private String id;
    private String referenceId;
    private String referenceType;
    private String type;
    private String content;
    private Object source;
    private boolean published;
}
