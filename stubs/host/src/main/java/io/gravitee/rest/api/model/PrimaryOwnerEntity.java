// Stand-in for the host's type: the primary owner of an API, as the REST layer sees it.
package io.gravitee.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrimaryOwnerEntity {

    private String id;
    private String email;
    private String displayName;
    private String type;
}
