/*
 * Reads and changes who belongs to an API and with which API role, keeping the primary owner apart
 * from ordinary members. The owner is read through the primary-owner domain service; other members
 * are direct user memberships on the API reference, and getMembers puts the owner before them.
 * Adding, updating and transfer all end in grant, which checks the role against listApiRoles and
 * the user against the user service before writing a membership. Update and delete refuse the
 * owner, and transferOwnership alone moves the owner role, leaving the previous owner with a role
 * the caller names.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;
import com.mineza.gamma.module.aim.core.deployable.model.UserOption;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMembersPort;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.RoleEntity;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.RoleService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * The members of a deployable through the platform's membership, role and user services; the
 * primary owner comes from the API's primary-owner membership.
 */
@Component
@RequiredArgsConstructor
public class ApimDeployableMembersAdapter implements ApimDeployableMembersPort {

    /**
     * Role name shown for the owner in getMembers and left out of listApiRoles, so requireRole
     * never accepts it and grant can't hand it out.
     */
    private static final String PRIMARY_OWNER = "PRIMARY_OWNER";

    private final MembershipService membershipService;
    private final ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService;
    private final RoleService roleService;
    private final UserService userService;

    @Override
    public List<DeployableMember> getMembers(String apiId, ExecutionContext executionContext) {
        // The owner, if any, goes in first and stays first; only the remaining members are sorted.
        List<DeployableMember> members = new ArrayList<>();
        Optional<PrimaryOwnerEntity> owner = primaryOwner(executionContext, apiId);
        owner.ifPresent(o -> members.add(new DeployableMember(o.id(), o.displayName(), o.email(), PRIMARY_OWNER, true)));
        // Only direct user memberships are listed, so group memberships don't appear, and the
        // owner's own membership is skipped so the owner is not listed twice. Each member costs
        // one user lookup in toMember.
        membershipService.getMembersByReference(executionContext, MembershipReferenceType.API, apiId).stream()
            .filter(m -> m.getType() == MembershipMemberType.USER)
            .filter(m -> owner.isEmpty() || !owner.get().id().equals(m.getId()))
            .map(m -> toMember(executionContext, m.getId(), roleOf(m)))
            .sorted(Comparator.comparing(DeployableMember::displayName, String.CASE_INSENSITIVE_ORDER))
            .forEach(members::add);
        return members;
    }

    @Override
    public DeployableMember addMember(String apiId, String userId, String role, ExecutionContext executionContext) {
        // Any direct user membership, whatever its role, blocks a second add; a role change goes
        // through updateMember.
        if (findMember(executionContext, apiId, userId).isPresent()) {
            throw new InvalidDataException("User [" + userId + "] is already a member of API [" + apiId + "]");
        }
        return grant(apiId, userId, role, executionContext);
    }

    @Override
    public DeployableMember updateMember(String apiId, String userId, String role, ExecutionContext executionContext) {
        if (primaryOwner(executionContext, apiId).map(o -> o.id().equals(userId)).orElse(false)) {
            throw new InvalidDataException("The role of the primary owner of API [" + apiId + "] is only passed on by a transfer");
        }
        if (findMember(executionContext, apiId, userId).isEmpty()) {
            throw new InvalidDataException("User [" + userId + "] is not a member of API [" + apiId + "]");
        }
        // The role is checked before the old membership is deleted, so an unknown role leaves the
        // member as they were; grant checks it again.
        requireRole(executionContext, role);
        // The old membership is removed and grant then adds one with the new role.
        membershipService.deleteReferenceMember(executionContext, MembershipReferenceType.API, apiId, MembershipMemberType.USER, userId);
        return grant(apiId, userId, role, executionContext);
    }

    @Override
    public void deleteMember(String apiId, String userId, ExecutionContext executionContext) {
        if (primaryOwner(executionContext, apiId).map(o -> o.id().equals(userId)).orElse(false)) {
            throw new InvalidDataException("The primary owner of API [" + apiId + "] cannot be removed");
        }
        if (findMember(executionContext, apiId, userId).isEmpty()) {
            throw new InvalidDataException("User [" + userId + "] is not a member of API [" + apiId + "]");
        }
        membershipService.deleteReferenceMember(executionContext, MembershipReferenceType.API, apiId, MembershipMemberType.USER, userId);
    }

    /** The roles a member can be given; the primary owner's role is only passed on by a transfer. */
    @Override
    public List<String> listApiRoles(String organizationId) {
        return roleService.findByScope(RoleScope.API, organizationId).stream().map(RoleEntity::getName).filter(name -> !PRIMARY_OWNER.equals(name)).toList();
    }

    @Override
    public List<UserOption> searchUsers(ExecutionContext executionContext, String query) {
        return userService.search(executionContext, query).stream().map(u -> new UserOption(u.getId(), u.getDisplayName(), u.getEmail())).toList();
    }

    /**
     * Called as (apiId, new owner's user id, new owner's reference, member type, role left to the
     * previous owner, context): the new owner is found by id, else by reference (its source id).
     */
    @Override
    public void transferOwnership(
        String apiId,
        @Nullable String newOwnerUserId,
        @Nullable String newOwnerReference,
        String memberType,
        String previousOwnerRole,
        ExecutionContext executionContext
    ) {
        // Compared ignoring case, so "user" is accepted; any other member type is refused.
        if (!"USER".equalsIgnoreCase(memberType)) {
            throw new InvalidDataException("Only a user can become the primary owner");
        }
        // The role for the previous owner is validated before any lookup or write, although it is
        // used only at the end, after ownership has moved.
        requireRole(executionContext, previousOwnerRole);
        // With a user id the user is fetched directly; otherwise the reference is searched (a null
        // reference searches an empty query) and the first hit whose id or source id equals it
        // exactly is taken. For example the reference "jdoe" picks a found user with source id
        // "jdoe" even when the search returned others too.
        UserEntity newOwner = newOwnerUserId != null
            ? userService.findById(executionContext, newOwnerUserId)
            : userService.search(executionContext, newOwnerReference == null ? "" : newOwnerReference).stream()
                .filter(u -> u.getId().equals(newOwnerReference) || (u.getSourceId() != null && u.getSourceId().equals(newOwnerReference)))
                .findFirst()
                .orElseThrow(() -> new UserNotFoundException(String.valueOf(newOwnerReference)));
        Optional<PrimaryOwnerEntity> previous = primaryOwner(executionContext, apiId);
        // Transferring to the current owner is refused before anything is written.
        if (previous.isPresent() && previous.get().id().equals(newOwner.getId())) {
            throw new InvalidDataException("User [" + newOwner.getId() + "] already owns API [" + apiId + "]");
        }
        // Any ordinary membership the new owner held is removed, so they don't keep that role
        // beside the owner membership.
        membershipService.deleteReferenceMember(executionContext, MembershipReferenceType.API, apiId, MembershipMemberType.USER, newOwner.getId());
        // The audit actor is the new owner, in the organization and environment of the context.
        apiPrimaryOwnerDomainService.createApiPrimaryOwnerMembership(
            apiId,
            PrimaryOwnerEntity.builder().id(newOwner.getId()).email(newOwner.getEmail()).displayName(newOwner.getDisplayName()).type(PrimaryOwnerEntity.Type.USER).build(),
            new AuditInfo(executionContext.getOrganizationId(), executionContext.getEnvironmentId(), AuditActor.builder().userId(newOwner.getId()).build())
        );
        // Only after the new owner is in place is the previous owner's membership deleted and
        // replaced by the given role; with no previous owner nothing more happens.
        previous.ifPresent(p -> {
            membershipService.deleteReferenceMember(executionContext, MembershipReferenceType.API, apiId, MembershipMemberType.USER, p.id());
            grant(apiId, p.id(), previousOwnerRole, executionContext);
        });
    }

    /**
     * Checks the role, then fetches the user only so that an unknown user fails before the
     * membership is written; the member returned carries the role as asked, not one read back.
     */
    private DeployableMember grant(String apiId, String userId, String role, ExecutionContext executionContext) {
        requireRole(executionContext, role);
        userService.findById(executionContext, userId);
        membershipService.addRoleToMemberOnReference(
            executionContext,
            new MembershipService.MembershipReference(MembershipReferenceType.API, apiId),
            new MembershipService.MembershipMember(userId, null, MembershipMemberType.USER),
            new MembershipService.MembershipRole(RoleScope.API, role)
        );
        return toMember(executionContext, userId, role);
    }

    /**
     * Exact, case-sensitive match against the organization's API roles without PRIMARY_OWNER,
     * fetched anew on each check.
     */
    private void requireRole(ExecutionContext executionContext, String role) {
        if (!listApiRoles(executionContext.getOrganizationId()).contains(role)) {
            throw new InvalidDataException("Unknown API role [" + role + "]");
        }
    }

    /**
     * Reads every member of the API to find one user; memberships of other types with the same id
     * are ignored.
     */
    private Optional<MemberEntity> findMember(ExecutionContext executionContext, String apiId, String userId) {
        return membershipService.getMembersByReference(executionContext, MembershipReferenceType.API, apiId).stream()
            .filter(m -> m.getType() == MembershipMemberType.USER && m.getId().equals(userId))
            .findFirst();
    }

    /**
     * A missing owner becomes an empty Optional, so reads show no owner and a transfer goes ahead
     * without demoting anyone.
     */
    private Optional<PrimaryOwnerEntity> primaryOwner(ExecutionContext executionContext, String apiId) {
        try {
            return Optional.of(apiPrimaryOwnerDomainService.getApiPrimaryOwner(executionContext.getOrganizationId(), apiId));
        } catch (ApiPrimaryOwnerNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * A user the service can't find still yields a member, with the id as display name and a null
     * email.
     */
    private DeployableMember toMember(ExecutionContext executionContext, String userId, @Nullable String role) {
        try {
            UserEntity user = userService.findById(executionContext, userId);
            return new DeployableMember(userId, user.getDisplayName(), user.getEmail(), role, false);
        } catch (UserNotFoundException e) {
            return new DeployableMember(userId, userId, null, role, false);
        }
    }

    /**
     * Only the first role is reported; a member with no roles gets a null role.
     */
    private static @Nullable String roleOf(MemberEntity member) {
        return member.getRoles() == null || member.getRoles().isEmpty() ? null : member.getRoles().getFirst().getName();
    }
}
