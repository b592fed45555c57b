// Stand-in for the host's type: the services (dynamic properties...) of a v4 API, kept as given.
package io.gravitee.definition.model.v4.service;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiServices {}
