/*
 * The input for sending a broadcast on a channel to the given recipient roles. It also carries an
 * optional URL, optional headers and a proxy flag.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import java.util.Map;
import org.jspecify.annotations.Nullable;

public interface SendBroadcastCommand {
    BroadcastChannel channel();

    @Nullable String title();

    String text();

    List<String> recipientRoleNames();

    @Nullable String url();

    boolean useSystemProxy();

    @Nullable Map<String, String> headers();
}
