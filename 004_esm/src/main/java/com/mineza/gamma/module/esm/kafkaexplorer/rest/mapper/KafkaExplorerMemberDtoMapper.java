/*
 * Converts platform membership models into the explorer's member DTOs, and its member requests
 * into core membership commands. Users arrive as either MemberEntity or core Member and end up in
 * the same MemberResponse shape, with each role given as its scope name and role name. Groups are
 * reduced to an id, display name and a single role name. Add-member and ownership-transfer
 * requests are turned into AddMember and TransferOwnership through their builders.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.mapper;

import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.AddMemberRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.GroupMemberResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.MemberResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TransferOwnershipRequest;

import io.gravitee.apim.core.member.model.Member;
import io.gravitee.apim.core.member.model.MembershipMemberType;
import io.gravitee.apim.core.membership.model.AddMember;
import io.gravitee.apim.core.membership.model.TransferOwnership;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.RoleEntity;

import java.util.List;

public final class KafkaExplorerMemberDtoMapper {

    private KafkaExplorerMemberDtoMapper() {
    }

    /**
     * Null roles become an empty list, so the response always carries a roles list. Each role is
     * converted by mapRole.
     */
    public static MemberResponse map(final MemberEntity member) {
        final List<MemberResponse.MemberRole> roles = member.getRoles() == null
                ? List.of()
                : member.getRoles()
                        .stream()
                        .map(KafkaExplorerMemberDtoMapper::mapRole)
                        .toList();
        return new MemberResponse(
                member.getId(),
                member.getDisplayName(),
                member.getEmail(),
                roles
        );
    }

    /**
     * The list must not be null. Each entity goes through the single-member overload above.
     */
    public static List<MemberResponse> map(final List<MemberEntity> members) {
        return members
                .stream()
                .map(KafkaExplorerMemberDtoMapper::map)
                .toList();
    }

    /**
     * This produces the same MemberResponse shape as the MemberEntity overload. It converts roles
     * inline because the roles on a core Member are not RoleEntity objects and so cannot use
     * mapRole.
     */
    public static MemberResponse map(final Member member) {
        final List<MemberResponse.MemberRole> roles = member.getRoles() == null
                ? List.of()
                : member.getRoles()
                        .stream()
                        .map(role -> new MemberResponse.MemberRole(
                                role.getScope() == null ? null : role.getScope().name(),
                                role.getName()
                        ))
                        .toList();
        return new MemberResponse(
                member.getId(),
                member.getDisplayName(),
                member.getEmail(),
                roles
        );
    }

    /**
     * The group's role is the first non-null role name in the roles collection's iteration order.
     * It is null when the group has no roles or none of them has a name.
     */
    public static GroupMemberResponse mapGroup(final MemberEntity group) {
        final String roleName = group.getRoles() == null
                ? null
                : group.getRoles().stream().map(RoleEntity::getName).filter(n -> n != null).findFirst().orElse(null);
        return new GroupMemberResponse(group.getId(), group.getDisplayName(), roleName);
    }

    public static List<GroupMemberResponse> mapGroups(final List<MemberEntity> groups) {
        return groups.stream().map(KafkaExplorerMemberDtoMapper::mapGroup).toList();
    }

    public static AddMember map(final AddMemberRequest request) {
        return AddMember.builder()
                .userId(request.userId())
                .externalReference(request.externalReference())
                .roleName(request.roleName())
                .build();
    }

    /**
     * The request's userId becomes the new primary owner, and its externalReference becomes the
     * user reference. The member type is fixed to USER, so ownership can be transferred only to a
     * user, never to a group.
     */
    public static TransferOwnership map(final TransferOwnershipRequest request) {
        return TransferOwnership.builder()
                .newPrimaryOwnerId(request.userId())
                .userReference(request.externalReference())
                .currentPrimaryOwnerNewRole(request.currentPrimaryOwnerNewRole())
                .memberType(MembershipMemberType.USER)
                .build();
    }

    /**
     * A null scope yields a null scope name rather than an exception.
     */
    private static MemberResponse.MemberRole mapRole(final RoleEntity role) {
        return new MemberResponse.MemberRole(
                role.getScope() == null ? null : role.getScope().name(),
                role.getName()
        );
    }
}
