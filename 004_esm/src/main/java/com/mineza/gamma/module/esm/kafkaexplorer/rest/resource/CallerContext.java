/*
 * Derives caller facts from a JAX-RS SecurityContext: whether the caller holds the organization
 * admin role, the principal name used as user id, and the connection ids the user reaches through
 * EXPLORER memberships. Those memberships are either held by the user directly or held by a group
 * the user belongs to. accessibleConnectionIds builds on userId and queries the membership service
 * on every call, with nothing cached.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.resource;

import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.apim.core.membership.query_service.MembershipQueryService;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CallerContext {

    private CallerContext() {}

    static boolean isAdmin(SecurityContext securityContext) {
        // The role string joins the two enum names with a colon, so the check is for the role
        // "ORGANIZATION:ADMIN".
        return securityContext.isUserInRole(RoleScope.ORGANIZATION.name() + ":" + SystemRole.ADMIN.name());
    }

    static String userId(SecurityContext securityContext) {
        Principal principal = securityContext.getUserPrincipal();
        // An unauthenticated request has no principal and yields null, which callers must handle.
        return principal == null ? null : principal.getName();
    }

    static Set<String> accessibleConnectionIds(
        SecurityContext securityContext,
        MembershipQueryService membershipQueryService
    ) {
        String userId = userId(securityContext);
        if (userId == null) {
            // Without a user id no membership query is made and an immutable empty set comes back.
            return Set.of();
        }
        // A HashSet merges a connection reached both directly and through a group into a single
        // id.
        Set<String> connectionIds = new HashSet<>();
        // Direct (USER) memberships are always returned
        addReferenceIds(
            connectionIds,
            membershipQueryService.findByMemberIdAndMemberTypeAndReferenceType(
                userId,
                Membership.Type.USER,
                Membership.ReferenceType.EXPLORER
            )
        );
        // Memberships inherited through the groups the user belongs to
        Collection<Membership> groupMemberships = membershipQueryService.findGroupsThatUserBelongsTo(userId);
        // The reference ids of the user's group memberships are the group ids; a null result
        // counts as no groups.
        List<String> groupIds = groupMemberships == null
            ? List.of()
            : groupMemberships.stream().map(Membership::getReferenceId).toList();
        // When the user is in no group, the second query is skipped.
        if (!groupIds.isEmpty()) {
            addReferenceIds(
                connectionIds,
                membershipQueryService.findByMemberIdsAndMemberTypeAndReferenceType(
                    groupIds,
                    Membership.Type.GROUP,
                    Membership.ReferenceType.EXPLORER
                )
            );
        }
        return connectionIds;
    }

    /**
     * A null collection adds nothing, so either query may return null.
     */
    private static void addReferenceIds(Set<String> target, Collection<Membership> memberships) {
        if (memberships != null) {
            memberships.forEach(membership -> target.add(membership.getReferenceId()));
        }
    }
}
