// Stand-in for the host's type: a data upgrade the node runs at start.
package io.gravitee.node.api.upgrader;

public interface Upgrader {
    boolean upgrade();

    int getOrder();

    default String identifier() {
        return getClass().getName();
    }
}
