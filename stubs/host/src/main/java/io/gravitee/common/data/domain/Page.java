// Stand-in for the host's type: one page of a paged search result.
package io.gravitee.common.data.domain;

import java.util.List;

public class Page<T> {

    private final List<T> content;
    private final int pageNumber;
    private final long pageElements;
    private final long totalElements;

    public Page(List<T> content, int pageNumber, int pageElements, long totalElements) {
        this.content = content;
        this.pageNumber = pageNumber;
        this.pageElements = pageElements;
        this.totalElements = totalElements;
    }

    public List<T> getContent() {
        return content;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public long getPageElements() {
        return pageElements;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public <R> Page<R> map(java.util.function.Function<? super T, ? extends R> mapper) {
        return new Page<>(content.stream().<R>map(mapper).toList(), pageNumber, (int) pageElements, totalElements);
    }
}
