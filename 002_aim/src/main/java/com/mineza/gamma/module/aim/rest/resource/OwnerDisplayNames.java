package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.rest.DisplayNames;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Resolves actor ids to the name a person reads, in one pass: one lookup however many
 * ids come in, never one per id. A user's name is what they showed of themselves
 * ({@link DisplayNames#showable}); an actor that cannot be resolved has no name here,
 * so callers fall back to its id.
 */
public final class OwnerDisplayNames {

    /**
     * Failures are only logged; forIds never rethrows them.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(OwnerDisplayNames.class);

    private OwnerDisplayNames() {
        // Static-only.
    }

    /**
     * A resolved set of actor names. An unset name — the actor showed one never, or
     * resolution failed — is <em>absent</em> ({@link #nameOf} answers {@code null}).
     */
    public static final class Resolved {

        /**
         * Shared empty result: nameOf and sourceOf answer null for every id.
         */
        private static final Resolved NONE = new Resolved(Map.of());

        private final Map<String, Profile> byId;

        private Resolved(final Map<String, Profile> byId) {
            this.byId = byId;
        }

        /** The showable name of that actor, or {@code null} if it has none. */
        public @Nullable String nameOf(final @Nullable String ownerId) {
            final Profile profile = profileOf(ownerId);
            return profile == null ? null : profile.name();
        }

        /** The source of that actor, or {@code null} if it was not resolved as a user. */
        public @Nullable String sourceOf(final @Nullable String userId) {
            final Profile profile = profileOf(userId);
            return profile == null ? null : profile.source();
        }

        private @Nullable Profile profileOf(final @Nullable String userId) {
            return userId == null ? null : byId.get(userId);
        }
    }

    private record Profile(@Nullable String name, @Nullable String source) {}

    /** Resolves the showable name of every actor in {@code ownerIds}. */
    public static Resolved forIds(final UserService userService, final ExecutionContext context, final Collection<String> ownerIds) {
        // Nulls and blanks are dropped and duplicates collapse, so [a, a, " ", null] becomes one
        // lookup for {a}.
        final Set<String> ids = ownerIds
            .stream()
            .filter(Objects::nonNull)
            .filter(id -> !id.isBlank())
            .collect(Collectors.toSet());
        // With nothing left to resolve, no lookup is made at all.
        if (ids.isEmpty()) {
            return Resolved.NONE;
        }
        try {
            return new Resolved(index(userService.findByIds(context, ids, false), ids, context.getOrganizationId()));
        } catch (final UserNotFoundException noneResolved) {
            // Thrown when not one of them is known — every name simply falls back to its id.
            log.debug("No owner among {} could be named", ids, noneResolved);
            return Resolved.NONE;
        } catch (final RuntimeException cause) {
            log.warn("Could not resolve display names for owners {}; falling back to ids", ids, cause);
            return Resolved.NONE;
        }
    }

    /** The resolved name of a single actor. */
    public static @Nullable String forId(final UserService userService, final ExecutionContext context, final @Nullable String ownerId) {
        // A single id takes the same path as a batch, so a blank id also answers null.
        return ownerId == null ? null : forIds(userService, context, Set.of(ownerId)).nameOf(ownerId);
    }

    /** Keeps only the requested users, and none that belong to another organization. */
    private static Map<String, Profile> index(
        final java.util.@Nullable Set<UserEntity> users,
        final Set<String> requested,
        final String organizationId
    ) {
        final HashMap<String, Profile> byId = new HashMap<>();
        // A null result from the lookup counts as no users found.
        if (users == null) {
            return byId;
        }
        for (final UserEntity user : users) {
            // A user with no organization id is kept; only a different, non-null organization
            // excludes it.
            final boolean elsewhere = user.getOrganizationId() != null && !user.getOrganizationId().equals(organizationId);
            if (requested.contains(user.getId()) && !elsewhere) {
                // Users returned that were not asked for are dropped. putIfAbsent keeps the first
                // entry when an id repeats.
                byId.putIfAbsent(user.getId(), new Profile(DisplayNames.showable(user), user.getSource()));
            }
        }
        return byId;
    }
}
