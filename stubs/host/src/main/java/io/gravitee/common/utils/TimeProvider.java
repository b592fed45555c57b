// Stand-in for the host's type: the host's clock.
package io.gravitee.common.utils;

import java.time.Instant;

public final class TimeProvider {

    private TimeProvider() {}

    public static Instant instantNow() {
        return Instant.now();
    }
}
