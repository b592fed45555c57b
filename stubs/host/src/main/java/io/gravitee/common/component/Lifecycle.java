// Stand-in for the host's type: a component's lifecycle.
package io.gravitee.common.component;

public interface Lifecycle {
    enum State {
        STARTED,
        STOPPED,
    }
}
