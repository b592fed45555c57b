/*
 * Copies a core deployable member field for field into a response record; email and role name may
 * be null and are passed through unchanged.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;

import org.jspecify.annotations.Nullable;

public record MemberDto(String id, String displayName, @Nullable String email, @Nullable String roleName, boolean primaryOwner) {
    public static MemberDto from(DeployableMember member) {
        return new MemberDto(member.id(), member.displayName(), member.email(), member.roleName(), member.primaryOwner());
    }
}
