/*
 * Orders the policy steps for requests and responses; empty() gives a router with no steps in
 * either list.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.List;

/** The router: the policy steps run on the request and on the response. */
public record RouterDefinition(List<RouterPolicyStep> request, List<RouterPolicyStep> response) {
    public static RouterDefinition empty() {
        return new RouterDefinition(List.of(), List.of());
    }
}
