// Stand-in for the host's type: the management repository of portal page contents.
package io.gravitee.repository.management.api;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.model.PortalPageContent;
import java.util.List;
import java.util.Optional;

public interface PortalPageContentRepository {
    Optional<PortalPageContent> findById(String id) throws TechnicalException;

    List<PortalPageContent> findAllByType(PortalPageContent.Type type) throws TechnicalException;
}
