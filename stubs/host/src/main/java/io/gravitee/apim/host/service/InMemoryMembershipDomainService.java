// Stand-in for the host's membership rules: new members, a member's permissions, ownership transfer, over the in-memory store.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.core.member.model.MembershipReferenceType;
import io.gravitee.apim.core.membership.domain_service.MembershipDomainService;
import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.apim.core.membership.model.TransferOwnership;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.permissions.ExplorerPermission;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

/** PRIMARY_OWNER and OWNER may do everything on the reference; any other role may read. */
@Component
public class InMemoryMembershipDomainService implements MembershipDomainService {

    private final InMemoryMembershipCrudService store;
    private final InMemoryMembershipQueryService queries;

    public InMemoryMembershipDomainService(InMemoryMembershipCrudService store, InMemoryMembershipQueryService queries) {
        this.store = store;
        this.queries = queries;
    }

    @Override
    public MemberEntity createNewMembership(
        ExecutionContext executionContext,
        MembershipReferenceType referenceType,
        String referenceId,
        String userId,
        String externalReference,
        String roleName
    ) {
        String memberId = userId != null ? userId : externalReference;
        if (memberId == null || memberId.isBlank() || roleName == null || roleName.isBlank()) {
            throw new ValidationDomainException("A member id and a role name are required");
        }
        Membership.ReferenceType type = Membership.ReferenceType.valueOf(referenceType.name());
        if (!store.find(type, referenceId, Membership.Type.USER, memberId).isEmpty()) {
            throw new ValidationDomainException("[" + memberId + "] is already a member", memberId);
        }
        Membership created = store.create(
            Membership.builder().memberId(memberId).memberType(Membership.Type.USER).referenceType(type).referenceId(referenceId).roleName(roleName).build()
        );
        return InMemoryMemberDomainService.member(List.of(created));
    }

    @Override
    public Map<String, char[]> getUserMemberPermissions(
        ExecutionContext executionContext,
        io.gravitee.rest.api.model.MembershipReferenceType referenceType,
        String referenceId,
        String userId
    ) {
        Membership.ReferenceType type = Membership.ReferenceType.valueOf(referenceType.name());
        List<String> groups = queries.findGroupsThatUserBelongsTo(userId).stream().map(Membership::getReferenceId).toList();
        List<Membership> held = new ArrayList<>(store.find(type, referenceId, Membership.Type.USER, userId));
        groups.forEach(group -> held.addAll(store.find(type, referenceId, Membership.Type.GROUP, group)));
        if (held.isEmpty()) {
            return Map.of();
        }
        boolean owner = held.stream().anyMatch(m -> SystemRole.PRIMARY_OWNER.name().equals(m.getRoleName()) || "OWNER".equals(m.getRoleName()));
        Map<String, char[]> permissions = new HashMap<>();
        // Only EXPLORER references get permissions in this stub, so for any other type the map
        // stays empty even for an owner, while the host's service fills it from the member's
        // roles.
        if (type == Membership.ReferenceType.EXPLORER) {
            for (ExplorerPermission permission : ExplorerPermission.values()) {
                permissions.put(permission.getName(), owner ? "CRUD".toCharArray() : "R".toCharArray());
            }
        }
        return permissions;
    }

    @Override
    public void transferOwnership(TransferOwnership transferOwnership, RoleScope roleScope, String referenceId) {
        Membership.ReferenceType type = Membership.ReferenceType.valueOf(roleScope.name());
        String newOwner = transferOwnership.newPrimaryOwnerId() != null ? transferOwnership.newPrimaryOwnerId() : transferOwnership.userReference();
        if (newOwner == null || newOwner.isBlank()) {
            throw new ValidationDomainException("The new primary owner is required");
        }
        List<Membership> owners = store.find(m ->
            m.getReferenceType() == type && m.getReferenceId().equals(referenceId) && SystemRole.PRIMARY_OWNER.name().equals(m.getRoleName())
        );
        if (owners.isEmpty()) {
            throw new NotFoundDomainException("No primary owner on [" + referenceId + "]", referenceId);
        }
        String formerRole = transferOwnership.currentPrimaryOwnerNewRole() == null ? "USER" : transferOwnership.currentPrimaryOwnerNewRole();
        owners.forEach(m -> store.update(m.toBuilder().roleName(formerRole).build()));
        Membership.Type memberType = transferOwnership.memberType() == null
            ? Membership.Type.USER
            : Membership.Type.valueOf(transferOwnership.memberType().name());
        store.find(type, referenceId, memberType, newOwner).forEach(m -> store.delete(m.getId()));
        store.create(
            Membership.builder().memberId(newOwner).memberType(memberType).referenceType(type).referenceId(referenceId).roleName(SystemRole.PRIMARY_OWNER.name()).build()
        );
    }
}
