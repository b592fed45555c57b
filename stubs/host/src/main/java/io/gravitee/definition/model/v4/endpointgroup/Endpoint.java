// Stand-in for the host's type: an endpoint of an endpoint group.
package io.gravitee.definition.model.v4.endpointgroup;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class Endpoint extends AbstractEndpoint {}
