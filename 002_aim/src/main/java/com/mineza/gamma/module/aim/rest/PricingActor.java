/*
 * Builds the stamp recorded beside a price change: the caller's id read from the request's
 * security context, and a display name looked up through the user service, with the id as the
 * fallback.
 */
package com.mineza.gamma.module.aim.rest;

import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.GraviteeContext;
import jakarta.ws.rs.core.SecurityContext;

/** Who changes a price: the caller's id and the name stamped beside it. */
public final class PricingActor {

    private PricingActor() {}

    /**
     * When built by from, displayName is never null; it holds either a showable name or the user
     * id.
     */
    public record Stamp(String userId, String displayName) {}

    /** The caller's showable name, or its id when the user cannot be named. */
    public static Stamp from(SecurityContext securityContext, UserService userService) {
        // RequestUser.of throws a 401 when the request has no principal, before any user lookup
        // happens.
        String userId = RequestUser.of(securityContext).id();
        String name = null;
        try {
            name = DisplayNames.showable(userService.findById(GraviteeContext.getExecutionContext(), userId));
        } catch (RuntimeException unknown) {
            // An unknown user is stamped with its id.
        }
        // For example, a user whose display name is blank or equal to its id gets the id in both
        // fields.
        return new Stamp(userId, name == null ? userId : name);
    }
}
