// Stand-in for the host's type: an API product, a bundle of APIs offered through its own plans.
package io.gravitee.apim.core.api_product.model;

import io.gravitee.definition.model.v4.analytics.Analytics;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ApiProduct {

    private String id;
    private String environmentId;
    private String name;
    private String description;
    private String version;
    private List<String> tags;
    private Set<String> apiIds;
    private String primaryOwnerId;
    private Analytics analytics;
    private ZonedDateTime createdAt;
    private ZonedDateTime updatedAt;
    private ZonedDateTime deployedAt;
}
