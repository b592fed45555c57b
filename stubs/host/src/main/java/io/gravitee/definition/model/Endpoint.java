// Stand-in for the host's type: an endpoint of a pre-v4 API definition.
package io.gravitee.definition.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Endpoint {
    private String target;
}
