/*
 * Builds failure records from an asset and the exception it raised.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import org.jspecify.annotations.Nullable;

/** An asset a workspace-wide change could not be applied to. */
public record WorkspaceAssetFailure(String apiId, @Nullable String apiName, String code, String reason) {
    public static WorkspaceAssetFailure of(WorkspaceAssetAnalytics asset, RuntimeException e) {
        // The exception's simple class name serves as the code; String.valueOf turns a null
        // message into the text "null".
        return new WorkspaceAssetFailure(asset.apiId(), asset.apiName(), e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
    }
}
