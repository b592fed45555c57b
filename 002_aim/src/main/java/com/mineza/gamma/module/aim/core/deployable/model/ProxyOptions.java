/*
 * Outbound proxy settings. Host, username and password may be null, but the proxy type is always
 * set.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record ProxyOptions(
    boolean enabled,
    boolean useSystemProxy,
    @Nullable String host,
    int port,
    ProxyType type,
    @Nullable String username,
    @Nullable String password
) {
    public enum ProxyType {
        HTTP,
        SOCKS4,
        SOCKS5,
    }

    /**
     * Turns everything off. It still fills in HTTP as the type and 0 as the port, so type is never
     * null.
     */
    public static ProxyOptions disabled() {
        return new ProxyOptions(false, false, null, 0, ProxyType.HTTP, null, null);
    }
}
