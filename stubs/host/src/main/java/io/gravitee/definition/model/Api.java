// Stand-in for the host's type: a pre-v4 API definition (its proxy and endpoint groups).
package io.gravitee.definition.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Api implements ApiDefinition {
    private Proxy proxy;
}
