// Stand-in for the host's type: a sort order on one field.
package io.gravitee.rest.api.model.common;

public class SortableImpl implements Sortable {

    private final String field;
    private final boolean ascOrder;

    public SortableImpl(String field, boolean ascOrder) {
        this.field = field;
        this.ascOrder = ascOrder;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public boolean isAscOrder() {
        return ascOrder;
    }
}
