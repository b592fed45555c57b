// Stand-in for the host's type: a page request (page numbers start at 1).
package io.gravitee.rest.api.model.common;

public class PageableImpl implements Pageable {

    private final int pageNumber;
    private final int pageSize;

    public PageableImpl(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }
}
