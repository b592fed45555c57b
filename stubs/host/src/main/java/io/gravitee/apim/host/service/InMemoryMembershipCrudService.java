// Stand-in for the host's membership store: keeps the memberships in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.membership.crud_service.MembershipCrudService;
import io.gravitee.apim.core.membership.model.Membership;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.springframework.stereotype.Component;

@Component
public class InMemoryMembershipCrudService implements MembershipCrudService {

    private final Map<String, Membership> memberships = new ConcurrentHashMap<>();

    public Membership create(Membership membership) {
        Membership stored = membership.getId() == null ? membership.toBuilder().id(UUID.randomUUID().toString()).build() : membership;
        memberships.put(stored.getId(), stored);
        return stored;
    }

    public Membership update(Membership membership) {
        memberships.put(membership.getId(), membership);
        return membership;
    }

    public List<Membership> find(Predicate<Membership> filter) {
        return memberships.values().stream().filter(filter).toList();
    }

    /** The memberships of one member on one reference. */
    public List<Membership> find(Membership.ReferenceType referenceType, String referenceId, Membership.Type memberType, String memberId) {
        return find(m ->
            m.getReferenceType() == referenceType &&
            m.getReferenceId().equals(referenceId) &&
            m.getMemberType() == memberType &&
            m.getMemberId().equals(memberId)
        );
    }

    public Collection<Membership> byReference(Membership.ReferenceType referenceType, String referenceId) {
        return find(m -> m.getReferenceType() == referenceType && m.getReferenceId().equals(referenceId));
    }

    @Override
    public void delete(String membershipId) {
        memberships.remove(membershipId);
    }
}
