/*
 * Builds a new router on each call.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.List;

/** The router a new workspace starts with: AI routing on the request. */
public final class DefaultWorkspaceRouter {

    private DefaultWorkspaceRouter() {}

    /**
     * One enabled ai-routing step with an empty JSON configuration and no condition, and no
     * response steps.
     */
    public static RouterDefinition definition() {
        return new RouterDefinition(List.of(new RouterPolicyStep("ai-routing", "AI routing", "{}", true, null)), List.of());
    }
}
