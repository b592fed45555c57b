// Stand-in for the host's type: the member of a membership.
package io.gravitee.apim.core.member.model;

import lombok.Builder;

@Builder
public record MembershipMember(String memberId, String reference, MembershipMemberType memberType) {}
