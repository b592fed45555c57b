// Stand-in for the host's type: the analytics settings of a v4 API.
package io.gravitee.definition.model.v4.analytics;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Analytics {}
