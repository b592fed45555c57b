// Stand-in for the host's type: the label of a deployment.
package io.gravitee.rest.api.model.api;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiDeploymentEntity {

    private String deploymentLabel;
}
