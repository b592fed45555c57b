/*
 * Tracks one asset's analytics and deployment state; live and written return updated copies once a
 * change is applied.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import io.gravitee.definition.model.v4.analytics.Analytics;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** The analytics of one asset of a workspace, with its deployment state. */
public record WorkspaceAssetAnalytics(
    String apiId,
    @Nullable String apiName,
    @Nullable Analytics analytics,
    List<String> otherProductIds,
    Deployment deployment
) {
    public enum Deployment {
        IN_SYNC,
        OUT_OF_SYNC,
        NEVER_DEPLOYED,
    }

    /** Governed when no other API product carries the asset. */
    public boolean governed() {
        // An empty otherProductIds list means only this workspace carries the asset.
        return otherProductIds.isEmpty();
    }

    /** The asset once {@code applied} is written and deployed. */
    public WorkspaceAssetAnalytics live(Analytics applied) {
        // Becomes IN_SYNC whatever its earlier state.
        return new WorkspaceAssetAnalytics(apiId, apiName, applied, otherProductIds, Deployment.IN_SYNC);
    }

    /** The asset once {@code applied} is written but not yet deployed. */
    public WorkspaceAssetAnalytics written(Analytics applied) {
        // A never deployed asset stays NEVER_DEPLOYED; IN_SYNC or OUT_OF_SYNC becomes OUT_OF_SYNC,
        // because the written change is not live yet.
        var state = deployment == Deployment.NEVER_DEPLOYED ? Deployment.NEVER_DEPLOYED : Deployment.OUT_OF_SYNC;
        return new WorkspaceAssetAnalytics(apiId, apiName, applied, otherProductIds, state);
    }
}
