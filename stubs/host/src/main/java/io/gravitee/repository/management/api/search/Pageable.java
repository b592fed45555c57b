// Stand-in for the host's type: a page request of a repository search (pages start at 0).
package io.gravitee.repository.management.api.search;

public record Pageable(int pageNumber, int pageSize) {}
