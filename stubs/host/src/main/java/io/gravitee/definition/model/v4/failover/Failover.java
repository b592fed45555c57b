// Stand-in for the host's type: the failover settings of a v4 API.
package io.gravitee.definition.model.v4.failover;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Failover {}
