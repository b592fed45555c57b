// Stand-in for the host's type: what is needed to create an HTTP v4 API.
package io.gravitee.apim.core.api.model;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.listener.Listener;
import java.util.List;
import java.util.Set;
import lombok.Builder;

@Builder
public record NewHttpApi(
    /** Null lets the host generate the id. */
    String id,
    String name,
    String description,
    io.gravitee.definition.model.DefinitionVersion definitionVersion,
    Boolean allowedInApiProducts,
    String apiVersion,
    ApiType type,
    Api.Visibility visibility,
    Set<String> tags,
    List<Listener> listeners,
    List<EndpointGroup> endpointGroups,
    io.gravitee.definition.model.v4.flow.execution.FlowExecution flowExecution,
    List<io.gravitee.definition.model.v4.flow.Flow> flows
) {}
