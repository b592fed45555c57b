// Stand-in for the host's type: the sort of a repository search.
package io.gravitee.repository.management.api.search;

public record Sortable(String field, boolean ascending) {}
