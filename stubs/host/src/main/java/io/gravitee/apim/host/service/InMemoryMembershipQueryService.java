// Stand-in for the host's membership look-ups, over the in-memory membership store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.apim.core.membership.query_service.MembershipQueryService;
import java.util.Collection;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryMembershipQueryService implements MembershipQueryService {

    private final InMemoryMembershipCrudService store;

    public InMemoryMembershipQueryService(InMemoryMembershipCrudService store) {
        this.store = store;
    }

    @Override
    public Collection<Membership> findByMemberIdAndMemberTypeAndReferenceType(
        String memberId,
        Membership.Type memberType,
        Membership.ReferenceType referenceType
    ) {
        return findByMemberIdsAndMemberTypeAndReferenceType(List.of(memberId), memberType, referenceType);
    }

    @Override
    public Collection<Membership> findByMemberIdsAndMemberTypeAndReferenceType(
        List<String> memberIds,
        Membership.Type memberType,
        Membership.ReferenceType referenceType
    ) {
        return store.find(m -> memberIds.contains(m.getMemberId()) && m.getMemberType() == memberType && m.getReferenceType() == referenceType);
    }

    @Override
    public Collection<Membership> findGroupsThatUserBelongsTo(String userId) {
        return findByMemberIdAndMemberTypeAndReferenceType(userId, Membership.Type.USER, Membership.ReferenceType.GROUP);
    }

    @Override
    public Collection<Membership> findByReference(Membership.ReferenceType referenceType, String referenceId) {
        return store.byReference(referenceType, referenceId);
    }
}
