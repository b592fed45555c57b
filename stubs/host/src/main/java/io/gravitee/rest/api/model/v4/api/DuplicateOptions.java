// Stand-in for the host's type: how an API is duplicated (new context path and version, parts left out).
package io.gravitee.rest.api.model.v4.api;

import java.util.List;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DuplicateOptions {

    private String contextPath;
    private String version;
    private List<FilteredFieldsEnum> filteredFields;

    public enum FilteredFieldsEnum {
        GROUPS,
        MEMBERS,
        PAGES,
        PLANS,
    }
}
