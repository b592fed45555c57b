// Stand-in for the host's type: builds a repository page request.
package io.gravitee.repository.management.api.search.builder;

import io.gravitee.repository.management.api.search.Pageable;

public class PageableBuilder {

    private int pageNumber;
    private int pageSize;

    public PageableBuilder pageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public PageableBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public Pageable build() {
        return new Pageable(pageNumber, pageSize);
    }
}
