/*
 * Decides governance from the set of products that claim an API.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.List;
import java.util.Set;

/** A workspace governs an API that no other API product carries. */
public final class WorkspaceGovernance {

    private WorkspaceGovernance() {}

    /** Whether {@code workspaceId} governs an API claimed by {@code claimingProductIds}. */
    public static boolean governs(String workspaceId, Set<String> claimingProductIds) {
        // True when no product but the workspace claims the API, and also for an empty set; {w1}
        // governs for w1, {w1, p2} does not.
        return otherProductIds(workspaceId, claimingProductIds).isEmpty();
    }

    /** The products other than {@code workspaceId} that claim the API, sorted. */
    public static List<String> otherProductIds(String workspaceId, Set<String> claimingProductIds) {
        // Sorting keeps the order stable: {p9, w1, p2} for w1 gives [p2, p9].
        return claimingProductIds.stream().filter(id -> !id.equals(workspaceId)).sorted().toList();
    }
}
