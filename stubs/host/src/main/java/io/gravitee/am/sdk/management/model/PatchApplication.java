// Stand-in for the host's type: the identity server (AM) management SDK's application patch body (absent members stay unchanged).
package io.gravitee.am.sdk.management.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatchApplication {

    private String name;
    private String description;
    private List<Map<String, Object>> identityProviders;
    private Map<String, Object> settings;
}
