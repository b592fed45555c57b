// Stand-in for the host's type: a request to move the primary ownership to another member.
package io.gravitee.apim.core.membership.model;

import io.gravitee.apim.core.member.model.MembershipMemberType;
import lombok.Builder;

@Builder
public record TransferOwnership(
    String newPrimaryOwnerId,
    String userReference,
    String currentPrimaryOwnerNewRole,
    MembershipMemberType memberType
) {}
