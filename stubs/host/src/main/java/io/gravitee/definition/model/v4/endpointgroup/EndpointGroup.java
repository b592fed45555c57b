// Stand-in for the host's type: a group of endpoints of a v4 API.
package io.gravitee.definition.model.v4.endpointgroup;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class EndpointGroup extends AbstractEndpointGroup<Endpoint> {}
