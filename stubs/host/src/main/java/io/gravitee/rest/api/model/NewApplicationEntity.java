// Stand-in for the host's type: a new application.
package io.gravitee.rest.api.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NewApplicationEntity {

    private String name;
    private String description;
    private io.gravitee.rest.api.model.application.ApplicationSettings settings;
}
