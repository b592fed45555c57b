// Stand-in for the host's type: a documentation page of an API.
package io.gravitee.apim.core.documentation.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Page {
    private String id;
    private String referenceId;
    private String type;
    private String content;
    private Object source;
    private boolean published;

    public boolean isSwagger() {
        return "SWAGGER".equals(type);
    }
}
