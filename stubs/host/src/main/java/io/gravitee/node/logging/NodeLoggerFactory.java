// Stand-in for the host's type: hands out loggers.
package io.gravitee.node.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NodeLoggerFactory {

    private NodeLoggerFactory() {}

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
