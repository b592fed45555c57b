/*
 * Wraps a deployable's members as a list of MemberDto views.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;

import java.util.List;

public record DeployableMembersResponse(List<MemberDto> members) {

    /**
     * Converts in list order; an empty input gives an empty members list.
     */
    public static DeployableMembersResponse from(List<DeployableMember> items) {
        return new DeployableMembersResponse(items.stream().map(MemberDto::from).toList());
    }
}
