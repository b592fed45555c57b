// Stand-in for the host's type: the settings of a simple application (no OAuth client).
package io.gravitee.rest.api.model.application;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SimpleApplicationSettings {

    private String clientId;
}
