// Stand-in for the host's type: the management repository of documentation pages.
package io.gravitee.repository.management.api;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.search.PageCriteria;
import io.gravitee.repository.management.model.Page;
import java.util.List;

public interface PageRepository {
    List<Page> search(PageCriteria criteria) throws TechnicalException;
}
