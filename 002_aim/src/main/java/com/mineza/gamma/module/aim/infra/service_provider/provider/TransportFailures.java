package com.mineza.gamma.module.aim.infra.service_provider.provider;

import org.jspecify.annotations.Nullable;

/** How a provider transport words the failures of its calls: an unreachable service, or a host that does not resolve. */
interface TransportFailures {

    enum Cause {
        CONNECTION_FAILED,
        INTERRUPTED,
        TOO_LARGE,
    }

    RuntimeException unreachable(String serviceType, Cause cause, @Nullable Throwable error);

    RuntimeException unresolvable();
}
