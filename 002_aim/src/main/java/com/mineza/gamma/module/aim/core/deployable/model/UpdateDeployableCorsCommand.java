/*
 * The input that replaces a deployable's CORS settings: its allowed origins, methods and headers,
 * the exposed headers, the credential and private-network flags, and the max age.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public interface UpdateDeployableCorsCommand {
    boolean enabled();

    List<String> allowOrigin();

    List<String> allowMethods();

    List<String> allowHeaders();

    List<String> exposeHeaders();

    boolean allowCredentials();

    boolean runPolicies();

    int maxAge();

    boolean allowPrivateNetwork();

    boolean rejectNullByte();
}
