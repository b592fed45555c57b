// Stand-in for the host's member listing: the members of a reference from the in-memory membership store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.member.domain_service.MemberDomainService;
import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.RoleEntity;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class InMemoryMemberDomainService implements MemberDomainService {

    private final InMemoryMembershipCrudService store;

    public InMemoryMemberDomainService(InMemoryMembershipCrudService store) {
        this.store = store;
    }

    @Override
    public Collection<MemberEntity> getMembersByReference(
        ExecutionContext executionContext,
        MembershipReferenceType referenceType,
        String referenceId
    ) {
        Map<String, List<Membership>> byMember = new LinkedHashMap<>();
        store
            .byReference(Membership.ReferenceType.valueOf(referenceType.name()), referenceId)
            .forEach(m -> byMember.computeIfAbsent(m.getMemberType() + ":" + m.getMemberId(), k -> new java.util.ArrayList<>()).add(m));
        return byMember.values().stream().map(InMemoryMemberDomainService::member).toList();
    }

    /** One member with every role it holds on the reference; the display name is the member id. */
    static MemberEntity member(List<Membership> memberships) {
        Membership first = memberships.getFirst();
        return MemberEntity
            .builder()
            .id(first.getMemberId())
            .type(MembershipMemberType.valueOf(first.getMemberType().name()))
            .displayName(first.getMemberId())
            .roles(
                memberships
                    .stream()
                    .map(m -> RoleEntity.builder().name(m.getRoleName()).scope(RoleScope.valueOf(m.getReferenceType().name())).build())
                    .toList()
            )
            .build();
    }
}
