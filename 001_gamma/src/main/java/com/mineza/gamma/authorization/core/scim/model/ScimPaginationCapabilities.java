package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.domain.Enums;

import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * Which pagination mechanisms a SCIM provider advertises. A capability the provider does not
 * advertise is unknown rather than unsupported, so each support flag is tri-state.
 *
 * @param cursor         support for cursor pagination
 * @param index          support for index pagination
 * @param defaultMethod  the provider's default pagination method, if advertised
 * @param defaultPageSize  the provider's default page size, if advertised
 * @param maxPageSize    the provider's maximum page size, if advertised
 * @param cursorTimeoutSeconds the provider's cursor timeout in seconds, if advertised
 */
public record ScimPaginationCapabilities(
        @NotNull Support cursor,
        @NotNull Support index,
        @Nullable ScimPaginationMethod defaultMethod,
        @Nullable Integer defaultPageSize,
        @Nullable Integer maxPageSize,
        @Nullable Integer cursorTimeoutSeconds) {

    public ScimPaginationCapabilities {
        AuthzValidators.validateCtor(
                ScimPaginationCapabilities.class,
                cursor,
                index,
                defaultMethod,
                defaultPageSize,
                maxPageSize,
                cursorTimeoutSeconds);
    }

    /** Nothing was discovered — nothing is known, nothing is assumed. */
    public static final ScimPaginationCapabilities UNKNOWN =
            new ScimPaginationCapabilities(Support.UNKNOWN, Support.UNKNOWN, null, null, null, null);

    /** {@code CURSOR} when cursor pagination is supported, otherwise {@code INDEX}. */
    public ScimPaginationMethod effectiveMethod() {
        // UNKNOWN and UNSUPPORTED cursor support both give INDEX. This holds whatever index
        // support or defaultMethod say.
        return cursor == Support.SUPPORTED ? ScimPaginationMethod.CURSOR : ScimPaginationMethod.INDEX;
    }

    /**
     * Declared explicitly so the accessor itself carries NotNull. It returns the component
     * unchanged.
     */
    @NotNull
    public Support cursor() {
        return cursor;
    }

    @NotNull
    public Support index() {
        return index;
    }

    public enum Support {
        SUPPORTED,
        UNSUPPORTED,
        UNKNOWN;

        /** Tri-state from an advertised flag: absent means unknown, not unsupported. */
        public static Support of(@Nullable Boolean advertised) {
            // Null is checked first, so the Boolean is never unboxed when it is absent. true gives
            // SUPPORTED and false gives UNSUPPORTED.
            return advertised == null ? UNKNOWN : advertised ? SUPPORTED : UNSUPPORTED;
        }

        /** Parses leniently; anything unrecognised, including null, is unknown. */
        public static Support parseOrUnknown(@Nullable String value) {
            return Enums.parseOr(Support.class, value, UNKNOWN);
        }
    }
}
