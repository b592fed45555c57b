// Stand-in for the host's type: builds a repository sort.
package io.gravitee.repository.management.api.search.builder;

import io.gravitee.repository.management.api.search.Sortable;

public class SortableBuilder {

    private String field;
    private boolean ascending = true;

    public SortableBuilder field(String field) {
        this.field = field;
        return this;
    }

    public SortableBuilder setAsc(boolean ascending) {
        this.ascending = ascending;
        return this;
    }

    public Sortable build() {
        return new Sortable(field, ascending);
    }
}
