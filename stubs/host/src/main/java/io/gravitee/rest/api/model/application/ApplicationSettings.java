// Stand-in for the host's type: the settings of an application (a simple one here).
package io.gravitee.rest.api.model.application;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApplicationSettings {

    private SimpleApplicationSettings app;
}
