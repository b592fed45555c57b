// Stand-in for the host's type: the identity server (AM) management SDK's application creation body.
package io.gravitee.am.sdk.management.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewApplication {

    private String name;
    private String type;
    private String kind;
    private String description;
    private String clientId;
    private List<String> redirectUris;
}
