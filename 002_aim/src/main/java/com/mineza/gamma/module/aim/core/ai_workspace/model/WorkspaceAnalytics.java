/*
 * Compares a workspace's declared analytics with those its governed assets carry, to find which
 * assets drift and which wait for a deploy; effective() feeds outOfStep(), and governed() filters
 * every check.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import io.gravitee.definition.model.v4.analytics.Analytics;
import java.util.List;
import java.util.Objects;
import org.jspecify.annotations.Nullable;

/** The analytics declared on a workspace and the state of its assets. */
public record WorkspaceAnalytics(@Nullable Analytics declared, List<WorkspaceAssetAnalytics> assets, List<WorkspaceAssetFailure> failures) {
    /**
     * Builds a state with no failures.
     */
    public WorkspaceAnalytics(@Nullable Analytics declared, List<WorkspaceAssetAnalytics> assets) {
        this(declared, assets, List.of());
    }

    /** The declared analytics, else the one the governed assets share. */
    public @Nullable Analytics effective() {
        if (declared != null) {
            return declared;
        }
        // With nothing declared, the governed assets must all share one analytics: A, A gives A;
        // A, B gives null; and no governed assets gives null.
        var shared = governed().stream().map(WorkspaceAssetAnalytics::analytics).distinct().toList();
        return shared.size() == 1 ? shared.getFirst() : null;
    }

    /** The assets no other API product carries. */
    public List<WorkspaceAssetAnalytics> governed() {
        return assets.stream().filter(WorkspaceAssetAnalytics::governed).toList();
    }

    /** The governed assets whose analytics differ from the effective one. */
    public List<WorkspaceAssetAnalytics> outOfStep() {
        var effective = effective();
        // When there is no effective analytics, nothing counts as out of step, even if assets
        // disagree.
        return effective == null ? List.of() : governed().stream().filter(a -> !Objects.equals(a.analytics(), effective)).toList();
    }

    /** Whether a governed asset waits for a deploy. */
    public boolean needsDeploy() {
        // NEVER_DEPLOYED counts as waiting, just as OUT_OF_SYNC does.
        return governed().stream().anyMatch(a -> a.deployment() != WorkspaceAssetAnalytics.Deployment.IN_SYNC);
    }
}
