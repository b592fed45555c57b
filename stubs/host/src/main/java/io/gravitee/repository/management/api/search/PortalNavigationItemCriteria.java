// Stand-in for the host's type: the criteria of a portal navigation search.
package io.gravitee.repository.management.api.search;

import java.util.Set;
import lombok.Builder;

@Builder
public record PortalNavigationItemCriteria(String environmentId, Set<String> apiIds, String type) {}
