/*
 * Lists a deployable's properties, each with its key, value, and its encryption and dynamic flags.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;

import java.util.List;

public record DeployablePropertiesResponse(List<PropertyItemDto> properties) {

    /**
     * Builds each PropertyItemDto by position in input order; encrypted and encryptable are
     * adjacent booleans, so their order must match the record.
     */
    public static DeployablePropertiesResponse from(List<DeployableProperty> props) {
        return new DeployablePropertiesResponse(
                props.stream()
                        .map(p -> new PropertyItemDto(p.key(), p.value(), p.encrypted(), p.encryptable(), p.dynamic()))
                        .toList());
    }
}
