// Stand-in for the host's type: a credential as the gateway receives it.
package io.gravitee.gamma.definition.credential;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Credential {

    private String id;
    private String environmentId;
    private String updatedAt;
    private String encryptedSecret;
    private Set<String> allowedApiIds;
}
