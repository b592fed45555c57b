package com.mineza.gamma.authorization.api;

import org.jspecify.annotations.Nullable;

/** Creates, starts and deletes the host API that exposes a PDP as an AuthZEN endpoint. */
public interface ApimAuthzEndpointWriterPort {
    CreatedApi createApi(String name, String path, String targetPdpId, String tag, AuthzCallerContext caller);

    void startApi(String apiId, AuthzCallerContext caller);

    void deleteApi(String apiId, AuthzCallerContext caller);

    record CreatedApi(String apiId, @Nullable String wellKnownPath) {}
}
