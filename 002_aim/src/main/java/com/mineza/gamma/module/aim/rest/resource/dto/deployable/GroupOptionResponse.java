/*
 * Converts a core group option into a response record carrying only its id and name, copied field
 * for field.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.GroupOption;

/** Presentation representation of a group option. */
public record GroupOptionResponse(String id, String name) {
    public static GroupOptionResponse from(GroupOption group) {
        return new GroupOptionResponse(group.id(), group.name());
    }
}
