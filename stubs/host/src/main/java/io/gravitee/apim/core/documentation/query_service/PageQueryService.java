// Stand-in for the host's type: the query service of documentation pages.
package io.gravitee.apim.core.documentation.query_service;

import io.gravitee.apim.core.documentation.model.Page;
import java.util.List;

public interface PageQueryService {
    List<Page> searchByApiId(String apiId);
}
