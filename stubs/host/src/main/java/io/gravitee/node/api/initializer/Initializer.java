// Stand-in for the host's type: a task the node runs once at start.
package io.gravitee.node.api.initializer;

public interface Initializer {
    boolean initialize();

    default int getOrder() {
        return 0;
    }
}
