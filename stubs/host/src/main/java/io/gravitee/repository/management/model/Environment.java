// Stand-in for the host's type: an environment of an organization.
package io.gravitee.repository.management.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Environment {

    private String id;
    private String organizationId;
}
