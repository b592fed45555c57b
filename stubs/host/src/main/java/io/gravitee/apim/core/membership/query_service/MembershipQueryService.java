// Stand-in for the host's type: looks up memberships.
package io.gravitee.apim.core.membership.query_service;

import io.gravitee.apim.core.membership.model.Membership;
import java.util.Collection;
import java.util.List;

public interface MembershipQueryService {
    Collection<Membership> findByMemberIdAndMemberTypeAndReferenceType(
        String memberId,
        Membership.Type memberType,
        Membership.ReferenceType referenceType
    );

    Collection<Membership> findByMemberIdsAndMemberTypeAndReferenceType(
        List<String> memberIds,
        Membership.Type memberType,
        Membership.ReferenceType referenceType
    );

    /** The user's memberships of groups: their reference ids are the group ids. */
    Collection<Membership> findGroupsThatUserBelongsTo(String userId);

    Collection<Membership> findByReference(Membership.ReferenceType referenceType, String referenceId);
}
