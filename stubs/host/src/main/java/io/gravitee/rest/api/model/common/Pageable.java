// Stand-in for the host's type: a page request (page numbers start at 1).
package io.gravitee.rest.api.model.common;

public interface Pageable {
    int getPageNumber();

    int getPageSize();
}
