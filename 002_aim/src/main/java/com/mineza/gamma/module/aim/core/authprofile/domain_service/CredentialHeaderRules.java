/*
 * Checks the header names and values a credential supplies; both checks return false instead of
 * throwing.
 */
package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import java.util.Locale;
import java.util.Set;

/** What a credential may put into an HTTP header: a token-shaped name, a printable single-line value. */
public final class CredentialHeaderRules {

    /**
     * Limit on name length, visible within the package; values use the validator's field limit
     * instead.
     */
    static final int MAX_NAME_LENGTH = 256;

    /** Headers that frame or route the request; a credential may not set them. */
    private static final Set<String> FRAMING = Set.of("host", "content-length", "transfer-encoding", "connection", "upgrade", "te", "trailer", "keep-alive", "expect");

    private static final String TOKEN_CHARS = "!#$%&'*+-.^_`|~";

    private CredentialHeaderRules() {}

    public static boolean isValidName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Names may hold only HTTP token characters: ASCII letters, digits and these symbols,
            // so spaces, colons and non-ASCII characters fail.
            boolean tokenChar = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || TOKEN_CHARS.indexOf(c) >= 0;
            if (!tokenChar) {
                return false;
            }
        }
        // Lower-casing with the ROOT locale makes "Host" or "HOST" match the framing list whatever
        // the default locale.
        return !FRAMING.contains(name.toLowerCase(Locale.ROOT));
    }

    public static boolean isValidValue(String value) {
        if (value == null || value.isEmpty() || value.length() > AuthProfileCredentialsValidator.MAX_FIELD_LENGTH) {
            return false;
        }
        // A value may not start or end with a space: " abc" fails, "a b" passes.
        if (value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' ') {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only printable ASCII from 0x20 to 0x7e passes, so tab, CR, LF and non-ASCII
            // characters are rejected and the value stays on one line.
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }
}
