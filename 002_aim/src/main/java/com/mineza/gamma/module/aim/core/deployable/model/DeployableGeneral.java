/*
 * Read model of a deployable's general settings: identity and description, labels and categories,
 * visibility, lifecycle and deployment state, the optional primary owner, timestamps, image
 * presence flags, groups, and the proxy kind. The kind may be null.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.Date;
import java.util.List;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/** The general settings of a deployable (an LLM, MCP or A2A proxy API). */
public record DeployableGeneral(
    String id,
    String name,
    @Nullable String apiVersion,
    @Nullable String description,
    List<String> labels,
    Set<String> categories,
    Visibility visibility,
    LifecycleState lifecycleState,
    boolean started,
    DeploymentState deploymentState,
    @Nullable PrimaryOwner primaryOwner,
    @Nullable Date createdAt,
    @Nullable Date updatedAt,
    boolean hasPicture,
    boolean hasBackground,
    List<String> groups,
    boolean disableMembershipNotifications,
    @Nullable DeployableKind kind
) {
    public enum Visibility {
        PUBLIC,
        PRIVATE,
    }

    /**
     * Lifecycle states a deployable can be in.
     */
    public enum LifecycleState {
        CREATED,
        PUBLISHED,
        DEPRECATED,
        ARCHIVED,
    }

    /**
     * Deployment state beside the started flag, for example whether it must be redeployed.
     */
    public enum DeploymentState {
        DEPLOYED,
        NEED_REDEPLOY,
    }

    /**
     * Owner reference whose display name and type text are both optional.
     */
    public record PrimaryOwner(String id, @Nullable String displayName, @Nullable String type) {}
}
