// Stand-in for the host's type: fetches a documentation page's content from its source.
package io.gravitee.apim.core.documentation.domain_service;

import io.gravitee.apim.core.documentation.model.Page;

public interface PageSourceDomainService {
    void setContentFromSource(Page page);
}
