// Stand-in for the host's type: a v4 API as the REST layer reads it (stored fields and its definition).
package io.gravitee.rest.api.model.v4.api;

import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.ResponseTemplate;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.failover.Failover;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.definition.model.v4.service.ApiServices;
import io.gravitee.rest.api.model.Visibility;
import io.gravitee.rest.api.model.api.ApiLifecycleState;
import java.util.List;
import java.util.Map;
import java.util.Set;
import io.gravitee.common.component.Lifecycle;
import io.gravitee.definition.model.v4.property.Property;
import io.gravitee.rest.api.model.PrimaryOwnerEntity;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiEntity implements GenericApiEntity {

    private String id;
    private String crossId;
    private String hrid;
    private String name;
    private String apiVersion;
    private DefinitionVersion definitionVersion;
    private ApiType type;
    private String description;
    private Set<String> tags;
    private List<Listener> listeners;
    private List<EndpointGroup> endpointGroups;
    private Analytics analytics;
    private Failover failover;
    private List<Resource> resources;
    private FlowExecution flowExecution;
    private List<Flow> flows;
    private Map<String, Map<String, ResponseTemplate>> responseTemplates;
    private ApiServices services;
    private Set<String> groups;
    private Visibility visibility;
    private String picture;
    private String pictureUrl;
    private Set<String> categories;
    private List<String> labels;
    private ApiLifecycleState lifecycleState;
    private boolean disableMembershipNotifications;
    private boolean allowMultiJwtOauth2Subscriptions;
    private Boolean allowedInApiProducts;
    private String background;
    private String backgroundUrl;
    private List<Property> properties;
    private String environmentId;
    private Lifecycle.State state;
    private PrimaryOwnerEntity primaryOwner;
    private Date createdAt;
    private Date updatedAt;
    private Date deployedAt;
}
