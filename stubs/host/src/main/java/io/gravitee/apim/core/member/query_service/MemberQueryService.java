// Stand-in for the host's type: changes a member's role.
package io.gravitee.apim.core.member.query_service;

import io.gravitee.apim.core.member.model.Member;
import io.gravitee.apim.core.member.model.MembershipMember;
import io.gravitee.apim.core.member.model.MembershipReference;
import io.gravitee.apim.core.member.model.MembershipRole;

/**
 * Declares only the role update; the host's interface has more methods.
 */
public interface MemberQueryService {
    Member updateRoleToMemberOnReference(MembershipReference reference, MembershipMember member, MembershipRole role);
}
