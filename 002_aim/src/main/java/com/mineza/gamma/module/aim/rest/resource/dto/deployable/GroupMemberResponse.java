package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.GroupMemberInfo;

/** Presentation representation of a member when listing the members of a group. */
public record GroupMemberResponse(String id, String displayName, String roleName) {
    /**
     * The role exposed is the member's API role name, carried over as roleName.
     */
    public static GroupMemberResponse from(GroupMemberInfo member) {
        return new GroupMemberResponse(member.id(), member.displayName(), member.apiRoleName());
    }
}
