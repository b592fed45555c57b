// Stand-in for the host's member role change, over the in-memory membership store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.member.model.Member;
import io.gravitee.apim.core.member.model.MembershipMember;
import io.gravitee.apim.core.member.model.MembershipReference;
import io.gravitee.apim.core.member.model.MembershipRole;
import io.gravitee.apim.core.member.query_service.MemberQueryService;
import io.gravitee.apim.core.membership.model.Membership;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryMemberQueryService implements MemberQueryService {

    private final InMemoryMembershipCrudService store;

    public InMemoryMemberQueryService(InMemoryMembershipCrudService store) {
        this.store = store;
    }

    @Override
    public Member updateRoleToMemberOnReference(MembershipReference reference, MembershipMember member, MembershipRole role) {
        List<Membership> current = store.find(
            Membership.ReferenceType.valueOf(reference.type().name()),
            reference.id(),
            Membership.Type.valueOf(member.memberType().name()),
            member.memberId()
        );
        if (current.isEmpty()) {
            throw new NotFoundDomainException("Member [" + member.memberId() + "] not found", member.memberId());
        }
        current.forEach(m -> store.delete(m.getId()));
        store.create(current.getFirst().toBuilder().id(null).roleName(role.getName()).build());
        return Member.builder().id(member.memberId()).displayName(member.memberId()).roles(List.of(role)).build();
    }
}
