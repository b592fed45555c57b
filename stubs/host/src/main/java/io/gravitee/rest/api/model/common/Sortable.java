// Stand-in for the host's type: a sort order on one field.
package io.gravitee.rest.api.model.common;

public interface Sortable {
    String getField();

    boolean isAscOrder();
}
