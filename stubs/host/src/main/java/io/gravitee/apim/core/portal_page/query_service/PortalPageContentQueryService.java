// Stand-in for the host's type: the query service of portal page contents.
package io.gravitee.apim.core.portal_page.query_service;

import io.gravitee.apim.core.portal_page.model.AutomationMetadata;
import io.gravitee.apim.core.portal_page.model.PortalPageContent;
import java.util.List;

public interface PortalPageContentQueryService {
    List<PortalPageContent> findByReference(String environmentId, AutomationMetadata.ReferenceType referenceType, String referenceId);
}
