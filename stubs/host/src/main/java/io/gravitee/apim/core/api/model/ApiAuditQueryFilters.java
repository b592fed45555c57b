// Stand-in for the host's type: the criteria of a search in an API's audit trail (from/to in epoch milliseconds).
package io.gravitee.apim.core.api.model;

import java.util.Optional;
import java.util.Set;

public record ApiAuditQueryFilters(
    String apiId,
    String organizationId,
    String environmentId,
    Optional<Long> from,
    Optional<Long> to,
    Set<String> events,
    boolean includeOtherEnvironments
) {}
