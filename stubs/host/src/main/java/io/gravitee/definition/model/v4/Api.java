// Stand-in for the host's type: the definition of a v4 API, as stored with the API.
package io.gravitee.definition.model.v4;

import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.listener.Listener;
import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Api {

    private String id;
    private String name;
    private String apiVersion;
    private ApiType type;
    private Set<String> tags;
    private List<Listener> listeners;
    private List<EndpointGroup> endpointGroups;
}
