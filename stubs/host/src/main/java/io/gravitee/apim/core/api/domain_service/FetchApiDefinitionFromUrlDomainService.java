// Stand-in for the host's type: fetches an API definition document from a URL.
package io.gravitee.apim.core.api.domain_service;

import java.util.List;

public interface FetchApiDefinitionFromUrlDomainService {
    /** The document as text; refused when the URL is outside the whitelist or on a private host that is not allowed. */
    String fetch(String organizationId, String url, List<String> whitelist, boolean allowPrivate);
}
