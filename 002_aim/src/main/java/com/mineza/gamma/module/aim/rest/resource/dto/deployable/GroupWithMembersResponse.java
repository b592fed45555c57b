/*
 * Converts a core group with its members into a response, turning each member into a
 * GroupMemberResponse.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.GroupWithMembers;

import java.util.List;

/** Presentation representation of a group together with its members. */
public record GroupWithMembersResponse(String groupId, String groupName, List<GroupMemberResponse> members) {
    public static GroupWithMembersResponse from(GroupWithMembers group) {
        // Member order is kept, toList yields an unmodifiable list, and an empty member list stays
        // empty.
        return new GroupWithMembersResponse(
                group.groupId(),
                group.groupName(),
                group.members().stream().map(GroupMemberResponse::from).toList());
    }
}
