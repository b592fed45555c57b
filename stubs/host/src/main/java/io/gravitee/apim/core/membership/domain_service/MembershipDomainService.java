// Stand-in for the host's type: membership rules (new member, permissions of a member, ownership transfer).
package io.gravitee.apim.core.membership.domain_service;

import io.gravitee.apim.core.member.model.MembershipReferenceType;
import io.gravitee.apim.core.membership.model.TransferOwnership;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Map;

public interface MembershipDomainService {
    /** Gives the user (or, without a user id, the external reference) the role on the reference. */
    MemberEntity createNewMembership(
        ExecutionContext executionContext,
        MembershipReferenceType referenceType,
        String referenceId,
        String userId,
        String externalReference,
        String roleName
    );

    /** Permission name to granted actions (e.g. "CRUD"), from the user's own and group roles. */
    Map<String, char[]> getUserMemberPermissions(
        ExecutionContext executionContext,
        io.gravitee.rest.api.model.MembershipReferenceType referenceType,
        String referenceId,
        String userId
    );

    void transferOwnership(TransferOwnership transferOwnership, RoleScope roleScope, String referenceId);
}
