// Stand-in for the host's type: gives and takes roles of members on references.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface MembershipService {
    /** Gives the member the role on the reference, replacing the role it had there. */
    MemberEntity addRoleToMemberOnReference(
        ExecutionContext executionContext,
        MembershipReference reference,
        MembershipMember member,
        MembershipRole role
    );

    /** Gives the member the role on the reference in place of the roles it had there. */
    MemberEntity updateRoleToMemberOnReference(
        ExecutionContext executionContext,
        MembershipReference reference,
        MembershipMember member,
        MembershipRole role
    );

    void deleteReferenceMember(
        ExecutionContext executionContext,
        MembershipReferenceType referenceType,
        String referenceId,
        MembershipMemberType memberType,
        String memberId
    );

    /** The members of the reference, each with its role there. */
    java.util.Set<MemberEntity> getMembersByReference(ExecutionContext executionContext, MembershipReferenceType referenceType, String referenceId);

    /** The user id of the reference's primary owner, or null when it has none. */
    String getPrimaryOwnerUserId(String organizationId, MembershipReferenceType referenceType, String referenceId);

    /**
     * The user's rights on the reference by permission name (letters of C, R, U, D): every right for an owner,
     * read for any other member, none for a non-member.
     */
    java.util.Map<String, char[]> getUserMemberPermissions(ExecutionContext executionContext, MembershipReferenceType referenceType, String referenceId, String userId);

    record MembershipReference(MembershipReferenceType type, String id) {}

    record MembershipMember(String memberId, String reference, MembershipMemberType memberType) {}

    record MembershipRole(RoleScope scope, String name) {}
}
