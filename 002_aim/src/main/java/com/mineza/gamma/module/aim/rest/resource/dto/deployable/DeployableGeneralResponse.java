/*
 * Builds the general-information view of a deployable from the core model, turning the enum-valued
 * visibility and states into plain names and reducing the primary owner to a small nested record.
 * The nullable components are the optional ones: API version, description, primary owner and the
 * two timestamps.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public record DeployableGeneralResponse(
        String id,
        String name,
        @Nullable String apiVersion,
        @Nullable String description,
        List<String> labels,
        Set<String> categories,
        String visibility,
        String lifecycleState,
        boolean started,
        String deploymentState,
        @Nullable PrimaryOwnerDto primaryOwner,
        @Nullable Date createdAt,
        @Nullable Date updatedAt,
        boolean hasPicture,
        boolean hasBackground,
        List<String> groups,
        boolean disableMembershipNotifications) {

    /**
     * visibility, lifecycleState and deploymentState are emitted through name(), so they must be
     * non-null, and JSON receives the enum constant names; renaming a constant changes the API
     * output.
     */
    public static DeployableGeneralResponse from(DeployableGeneral general) {
        // The primary owner is optional: when absent the field is null, otherwise its id, display
        // name and type are copied into a PrimaryOwnerDto.
        return new DeployableGeneralResponse(
                general.id(),
                general.name(),
                general.apiVersion(),
                general.description(),
                general.labels(),
                general.categories(),
                general.visibility().name(),
                general.lifecycleState().name(),
                general.started(),
                general.deploymentState().name(),
                general.primaryOwner() == null ? null : new PrimaryOwnerDto(general.primaryOwner().id(), general.primaryOwner().displayName(), general.primaryOwner().type()),
                general.createdAt(),
                general.updatedAt(),
                general.hasPicture(),
                general.hasBackground(),
                general.groups(),
                general.disableMembershipNotifications()
        );
    }
}
