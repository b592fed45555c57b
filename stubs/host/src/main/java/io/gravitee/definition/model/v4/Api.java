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
public class Api implements io.gravitee.definition.model.ApiDefinition {

    private String id;
    private String name;
    private String apiVersion;
    private ApiType type;
    private Set<String> tags;
    private List<Listener> listeners;
    private List<EndpointGroup> endpointGroups;
    private List<io.gravitee.definition.model.v4.resource.Resource> resources;
    private io.gravitee.definition.model.v4.flow.execution.FlowExecution flowExecution;
    private List<io.gravitee.definition.model.v4.flow.Flow> flows;
    private java.util.Map<String, java.util.Map<String, io.gravitee.definition.model.ResponseTemplate>> responseTemplates;
    private List<io.gravitee.definition.model.v4.property.Property> properties;
    private io.gravitee.definition.model.v4.analytics.Analytics analytics;
    private io.gravitee.definition.model.v4.failover.Failover failover;
    private io.gravitee.definition.model.v4.service.ApiServices services;
}
