/*
 * Serves the EXPLORER membership of one connection, with one set of endpoints for users and
 * another for groups, plus ownership transfer. Every endpoint is gated by the same license feature
 * and an EXPLORER_MEMBER permission matching its verb, and works only on the connection named by
 * the connectionId path parameter. User rows go through the member domain, member query and
 * membership CRUD services, while group rows go through MembershipService. Listings load every
 * member of the connection, keep one member type and sort by id. The primary owner is protected:
 * PRIMARY_OWNER can never be granted by add or update, and the current owner can be neither
 * re-roled nor removed, which leaves transferOwnership as the only way to change it.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.resource;

import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.AddGroupRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.AddMemberRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TransferOwnershipRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.UpdateMemberRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.mapper.KafkaExplorerMemberDtoMapper;

import io.gravitee.apim.core.member.domain_service.MemberDomainService;
import io.gravitee.apim.core.member.model.Member;
import io.gravitee.apim.core.member.model.MembershipMember;
import io.gravitee.apim.core.member.model.MembershipReference;
import io.gravitee.apim.core.member.model.MembershipRole;
import io.gravitee.apim.core.member.query_service.MemberQueryService;
import io.gravitee.apim.core.membership.crud_service.MembershipCrudService;
import io.gravitee.apim.core.membership.domain_service.MembershipDomainService;
import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.apim.core.membership.query_service.MembershipQueryService;
import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.MembershipMemberType;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;
import io.gravitee.rest.api.rest.annotation.GraviteeLicenseFeature;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.gravitee.rest.api.service.exceptions.SinglePrimaryOwnerException;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Comparator;
import java.util.List;

/**
 * EXPLORER membership of a connection — listing, add, role update, removal of users and groups —
 * and the ownership-transfer endpoint.
 */
@Produces(MediaType.APPLICATION_JSON)
public class KafkaExplorerConnectionMembersResource {

    /**
     * This key is shared by every endpoint, so switching the feature off closes the whole
     * resource.
     */
    private static final String LICENSE_FEATURE = "apim-native-kafka-explorer";

    /**
     * This is filled from the request path, and every read and write below is scoped to this
     * connection id.
     */
    @PathParam("connectionId")
    private String connectionId;

    private final MemberDomainService memberDomainService;
    private final MembershipDomainService membershipDomainService;
    private final MemberQueryService memberQueryService;
    private final MembershipCrudService membershipCrudService;
    private final MembershipQueryService membershipQueryService;
    private final MembershipService membershipService;

    @Inject
    public KafkaExplorerConnectionMembersResource(
        MemberDomainService memberDomainService,
        MembershipDomainService membershipDomainService,
        MemberQueryService memberQueryService,
        MembershipCrudService membershipCrudService,
        MembershipQueryService membershipQueryService,
        MembershipService membershipService
    ) {
        this.memberDomainService = memberDomainService;
        this.membershipDomainService = membershipDomainService;
        this.memberQueryService = memberQueryService;
        this.membershipCrudService = membershipCrudService;
        this.membershipQueryService = membershipQueryService;
        this.membershipService = membershipService;
    }

    @GET
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.READ))
    public Response getMembers() {
        // Groups are dropped here because they are listed by getGroups; sorting by id gives
        // clients a stable order.
        List<MemberEntity> members = memberDomainService
            .getMembersByReference(GraviteeContext.getExecutionContext(), MembershipReferenceType.EXPLORER, connectionId)
            .stream()
            .filter(member -> member.getType() == MembershipMemberType.USER)
            .sorted(Comparator.comparing(MemberEntity::getId))
            .toList();
        // A connection with no user members answers 200 with whatever the mapper makes of an empty
        // list.
        return Response.ok(KafkaExplorerMemberDtoMapper.map(members)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.CREATE))
    public Response addMember(AddMemberRequest request) {
        if (request == null) {
            return badRequest();
        }
        // This runs before any write, so a request naming PRIMARY_OWNER leaves the membership
        // unchanged.
        if (SystemRole.PRIMARY_OWNER.name().equals(request.roleName())) {
            throw new SinglePrimaryOwnerException(RoleScope.EXPLORER);
        }
        // Both userId and externalReference are passed through as given; no check here requires
        // either one.
        membershipDomainService.createNewMembership(
            GraviteeContext.getExecutionContext(),
            io.gravitee.apim.core.member.model.MembershipReferenceType.EXPLORER,
            connectionId,
            request.userId(),
            request.externalReference(),
            request.roleName()
        );
        // The answer is 201 with no body.
        return Response.status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("/{memberId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.UPDATE))
    public Response updateMember(@PathParam("memberId") String memberId, UpdateMemberRequest request) {
        if (request == null) {
            return badRequest();
        }
        // This order matters: first reject granting PRIMARY_OWNER, then refuse to re-role whoever
        // already holds it, and only then write.
        if (SystemRole.PRIMARY_OWNER.name().equals(request.roleName())) {
            throw new SinglePrimaryOwnerException(RoleScope.EXPLORER);
        }
        if (isPrimaryOwner(memberId)) {
            // A 409 keeps a connection from losing its owner through a plain role change.
            return Response
                .status(Response.Status.CONFLICT)
                .entity("The primary owner's role cannot be changed — transfer ownership first.")
                .build();
        }
        // Reference, member and role are all scoped to EXPLORER and this connection, and the
        // member is always typed USER, so this endpoint never re-roles a group.
        MembershipReference reference = new MembershipReference(
            io.gravitee.apim.core.member.model.MembershipReferenceType.EXPLORER,
            connectionId
        );
        MembershipMember member = MembershipMember
            .builder()
            .memberId(memberId)
            .memberType(io.gravitee.apim.core.member.model.MembershipMemberType.USER)
            .build();
        MembershipRole role = MembershipRole
            .builder()
            .scope(io.gravitee.apim.core.member.model.RoleScope.EXPLORER)
            .name(request.roleName())
            .build();
        // The updated member returned by the query service is mapped and sent back with 200.
        Member updated = memberQueryService.updateRoleToMemberOnReference(reference, member, role);
        return Response.ok(KafkaExplorerMemberDtoMapper.map(updated)).build();
    }

    @DELETE
    @Path("/{memberId}")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.DELETE))
    public Response deleteMember(@PathParam("memberId") String memberId) {
        // Removing the owner would leave the connection without one, so this answers 409 instead.
        if (isPrimaryOwner(memberId)) {
            return Response
                .status(Response.Status.CONFLICT)
                .entity("The primary owner cannot be removed — transfer ownership first.")
                .build();
        }
        // MembershipCrudService.delete takes a membership id (not a memberId).
        // Look up the EXPLORER memberships of the connection, find the USER row matching this memberId,
        // and delete it by id. No-op if absent.
        membershipQueryService
            .findByReference(Membership.ReferenceType.EXPLORER, connectionId)
            .stream()
            .filter(membership -> membership.getMemberType().equals(Membership.Type.USER))
            .filter(membership -> membership.getMemberId().equals(memberId))
            .findFirst()
            .ifPresent(membership -> membershipCrudService.delete(membership.getId()));
        // The answer is the same 204 whether or not a matching row existed, so repeating the call
        // is harmless.
        return Response.noContent().build();
    }

    /**
     * Loads every member of the connection and returns true when the entry with this id has a role
     * named PRIMARY_OWNER. For example, roles [USER, PRIMARY_OWNER] give true, and null roles give
     * false. The entry's type is not checked, and each call fetches the full member list again.
     */
    private boolean isPrimaryOwner(String memberId) {
        return memberDomainService
            .getMembersByReference(GraviteeContext.getExecutionContext(), MembershipReferenceType.EXPLORER, connectionId)
            .stream()
            .filter(member -> memberId.equals(member.getId()))
            .anyMatch(
                member ->
                    member.getRoles() != null &&
                    member.getRoles().stream().anyMatch(role -> SystemRole.PRIMARY_OWNER.name().equals(role.getName()))
            );
    }

    /**
     * Whether the group is attached to this Explorer connection as a GROUP member.
     */
    private boolean isAttachedGroup(String groupId) {
        // Each call loads the full member list again; both the type and the id must match, so a
        // user sharing the id does not count.
        return memberDomainService
            .getMembersByReference(GraviteeContext.getExecutionContext(), MembershipReferenceType.EXPLORER, connectionId)
            .stream()
            .anyMatch(member -> member.getType() == MembershipMemberType.GROUP && groupId.equals(member.getId()));
    }

    @POST
    @Path("/_transfer-ownership")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.UPDATE))
    public Response transferOwnership(TransferOwnershipRequest request) {
        if (request == null) {
            return badRequest();
        }
        // The request is converted by the mapper and handed on with the EXPLORER scope and this
        // connection id; this method does no further validation and answers 204 once the call
        // returns.
        membershipDomainService.transferOwnership(KafkaExplorerMemberDtoMapper.map(request), RoleScope.EXPLORER, connectionId);
        return Response.noContent().build();
    }

    @GET
    @Path("/groups")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.READ))
    public Response getGroups() {
        // This mirrors getMembers but keeps only GROUP entries, again sorted by id.
        List<MemberEntity> groups = memberDomainService
            .getMembersByReference(GraviteeContext.getExecutionContext(), MembershipReferenceType.EXPLORER, connectionId)
            .stream()
            .filter(member -> member.getType() == MembershipMemberType.GROUP)
            .sorted(Comparator.comparing(MemberEntity::getId))
            .toList();
        return Response.ok(KafkaExplorerMemberDtoMapper.mapGroups(groups)).build();
    }

    // Attaches a GROUP to this connection with the given role. The group id is required.
    @POST
    @Path("/groups")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.CREATE))
    public Response addGroup(AddGroupRequest request) {
        // A missing body and a missing or blank groupId share this 400, with a message that
        // differs from badRequest.
        if (request == null || request.groupId() == null || request.groupId().isBlank()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("groupId is required").build();
        }
        // Groups are held to the same rule as users: PRIMARY_OWNER cannot be granted here either.
        if (SystemRole.PRIMARY_OWNER.name().equals(request.roleName())) {
            throw new SinglePrimaryOwnerException(RoleScope.EXPLORER);
        }
        // Unlike user adds, this goes through MembershipService; the group is identified by its id
        // alone, with null passed as the second member value.
        membershipService.addRoleToMemberOnReference(
            GraviteeContext.getExecutionContext(),
            new MembershipService.MembershipReference(MembershipReferenceType.EXPLORER, connectionId),
            new MembershipService.MembershipMember(request.groupId(), null, MembershipMemberType.GROUP),
            new MembershipService.MembershipRole(io.gravitee.rest.api.model.permissions.RoleScope.EXPLORER, request.roleName())
        );
        // The answer is 201 with no body.
        return Response.status(Response.Status.CREATED).build();
    }

    // Re-roles a group already attached to this connection; 404 when the group is not attached.
    @PUT
    @Path("/groups/{groupId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.UPDATE))
    public Response updateGroup(@PathParam("groupId") String groupId, UpdateMemberRequest request) {
        if (request == null) {
            return badRequest();
        }
        if (SystemRole.PRIMARY_OWNER.name().equals(request.roleName())) {
            throw new SinglePrimaryOwnerException(RoleScope.EXPLORER);
        }
        // This check keeps an update from attaching a group that is not already there.
        if (!isAttachedGroup(groupId)) {
            return Response.status(Response.Status.NOT_FOUND).entity("The group is not attached to this connection.").build();
        }
        // The role is replaced through MembershipService on the same reference, member and
        // EXPLORER-scoped role shape that addGroup uses.
        membershipService.updateRoleToMemberOnReference(
            GraviteeContext.getExecutionContext(),
            new MembershipService.MembershipReference(MembershipReferenceType.EXPLORER, connectionId),
            new MembershipService.MembershipMember(groupId, null, MembershipMemberType.GROUP),
            new MembershipService.MembershipRole(io.gravitee.rest.api.model.permissions.RoleScope.EXPLORER, request.roleName())
        );
        // On success the answer is 204 with no body, unlike updateMember, which returns the
        // updated entity.
        return Response.noContent().build();
    }

    // Detaches a group from this connection; always answers 204.
    @DELETE
    @Path("/groups/{groupId}")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.EXPLORER_MEMBER, acls = RolePermissionAction.DELETE))
    public Response deleteGroup(@PathParam("groupId") String groupId) {
        // Unlike updateGroup, no isAttachedGroup check runs first, so the outcome for an
        // unattached group rests on deleteReferenceMember.
        membershipService.deleteReferenceMember(
            GraviteeContext.getExecutionContext(),
            MembershipReferenceType.EXPLORER,
            connectionId,
            MembershipMemberType.GROUP,
            groupId
        );
        return Response.noContent().build();
    }

    /**
     * This is the shared 400 for a missing body, used by addMember, updateMember,
     * transferOwnership and updateGroup.
     */
    private static Response badRequest() {
        return Response.status(Response.Status.BAD_REQUEST).entity("request body is required").build();
    }
}
