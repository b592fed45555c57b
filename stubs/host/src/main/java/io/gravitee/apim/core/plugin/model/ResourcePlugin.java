// Stand-in for the host's type: a resource plugin installed on the platform.
package io.gravitee.apim.core.plugin.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePlugin {

    private String id;
    private String name;
    private String description;
    private String icon;
    private String category;
    private boolean deployed;
}
