// Stand-in for the host's membership service (give or take a member's role on a reference), over the in-memory store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryMembershipService implements MembershipService {

    private final InMemoryMembershipCrudService store;

    private final io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService primaryOwners;

    public InMemoryMembershipService(InMemoryMembershipCrudService store, io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService primaryOwners) {
        this.store = store;
        this.primaryOwners = primaryOwners;
    }

    /** Only APIs have a primary owner here. */
    @Override
    public String getPrimaryOwnerUserId(String organizationId, MembershipReferenceType referenceType, String referenceId) {
        if (referenceType != MembershipReferenceType.API) {
            return null;
        }
        try {
            return primaryOwners.getApiPrimaryOwner(organizationId, referenceId).id();
        } catch (io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException e) {
            return null;
        }
    }

    @Override
    public MemberEntity addRoleToMemberOnReference(
        ExecutionContext executionContext,
        MembershipReference reference,
        MembershipMember member,
        MembershipRole role
    ) {
        deleteReferenceMember(executionContext, reference.type(), reference.id(), member.memberType(), member.memberId());
        Membership created = store.create(
            Membership
                .builder()
                .memberId(member.memberId())
                .memberType(Membership.Type.valueOf(member.memberType().name()))
                .referenceType(Membership.ReferenceType.valueOf(reference.type().name()))
                .referenceId(reference.id())
                .roleName(role.name())
                .build()
        );
        return InMemoryMemberDomainService.member(List.of(created));
    }

    @Override
    public MemberEntity updateRoleToMemberOnReference(
        ExecutionContext executionContext,
        MembershipReference reference,
        MembershipMember member,
        MembershipRole role
    ) {
        return addRoleToMemberOnReference(executionContext, reference, member, role);
    }

    @Override
    public java.util.Map<String, char[]> getUserMemberPermissions(ExecutionContext executionContext, MembershipReferenceType referenceType, String referenceId, String userId) {
        var roles = getMembersByReference(executionContext, referenceType, referenceId)
            .stream()
            .filter(member -> userId.equals(member.getId()) && member.getType() == io.gravitee.rest.api.model.MembershipMemberType.USER)
            .flatMap(member -> member.getRoles().stream())
            .map(io.gravitee.rest.api.model.RoleEntity::getName)
            .toList();
        if (roles.isEmpty()) {
            return java.util.Map.of();
        }
        // Rights are fixed in this stub: every permission gets CRUD when the user holds an OWNER
        // or PRIMARY_OWNER role, and R otherwise. The host service instead reads the rights set on
        // each of the member's roles.
        char[] rights = roles.contains("PRIMARY_OWNER") || roles.contains("OWNER") ? "CRUD".toCharArray() : "R".toCharArray();
        var names = referenceType == MembershipReferenceType.API_PRODUCT
            ? java.util.Arrays.stream(io.gravitee.rest.api.model.permissions.AiWorkspacePermission.values()).map(Enum::name)
            : java.util.Arrays.stream(io.gravitee.rest.api.model.permissions.RolePermission.values())
                .filter(permission -> permission.getScope() == io.gravitee.rest.api.model.permissions.RoleScope.API)
                .map(Enum::name);
        return names.collect(java.util.stream.Collectors.toMap(name -> name, name -> rights.clone()));
    }

    @Override
    public java.util.Set<MemberEntity> getMembersByReference(ExecutionContext executionContext, MembershipReferenceType referenceType, String referenceId) {
        return store
            .byReference(Membership.ReferenceType.valueOf(referenceType.name()), referenceId)
            .stream()
            .collect(java.util.stream.Collectors.groupingBy(m -> m.getMemberType() + "|" + m.getMemberId()))
            .values()
            .stream()
            .map(InMemoryMemberDomainService::member)
            .collect(java.util.stream.Collectors.toSet());
    }

    @Override
    public void deleteReferenceMember(
        ExecutionContext executionContext,
        MembershipReferenceType referenceType,
        String referenceId,
        MembershipMemberType memberType,
        String memberId
    ) {
        store
            .find(Membership.ReferenceType.valueOf(referenceType.name()), referenceId, Membership.Type.valueOf(memberType.name()), memberId)
            .forEach(m -> store.delete(m.getId()));
    }
}
