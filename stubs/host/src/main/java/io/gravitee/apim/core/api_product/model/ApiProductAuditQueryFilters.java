// Stand-in for the host's type: what an audit search of an API product selects.
package io.gravitee.apim.core.api_product.model;

import java.util.Optional;
import java.util.Set;

/** {@code from} and {@code to} are epoch milliseconds; an empty event set selects every event. */
public record ApiProductAuditQueryFilters(
    String apiProductId,
    String organizationId,
    String environmentId,
    Optional<Long> from,
    Optional<Long> to,
    Set<String> events
) {}
