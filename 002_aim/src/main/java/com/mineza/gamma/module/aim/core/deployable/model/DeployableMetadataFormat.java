/*
 * Validation rules for the formats of a metadata value. accepts checks a plain value against its
 * format, supportsExpression says whether an expression may stand in its place, and the two
 * message methods give the matching error texts. Callers that allow expressions must check
 * supportsExpression first, because accepts judges only literal text.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.net.URI;
import java.time.LocalDate;
import java.util.regex.Pattern;

/** The format of a metadata value, with the check a plain (non-expression) value must pass. */
public enum DeployableMetadataFormat {
    STRING,
    NUMERIC,
    BOOLEAN,
    DATE,
    MAIL,
    URL;

    private static final Pattern MAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public boolean accepts(String value) {
        return switch (this) {
            case STRING -> true;
            // Optional sign, then digits, then an optional fraction: -12.5 and +3 pass, while 1e3,
            // .5 and 1,000 fail.
            case NUMERIC -> value.matches("[-+]?\\d+(\\.\\d+)?");
            // Case-insensitive, so TRUE passes while yes and 1 fail.
            case BOOLEAN -> "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            case DATE -> isDate(value);
            case MAIL -> MAIL_PATTERN.matcher(value).matches();
            case URL -> isUrl(value);
        };
    }

    /** Expressions resolve to text, so only the text-like formats take one. */
    public boolean supportsExpression() {
        return this == STRING || this == MAIL || this == URL;
    }

    public String invalidValueMessage() {
        return "Metadata value is not a valid " + name().toLowerCase() + ".";
    }

    public String expressionUnsupportedMessage() {
        return "Metadata of format " + name() + " cannot hold an expression.";
    }

    private static boolean isDate(String value) {
        try {
            // Accepts ISO local dates only, in yyyy-MM-dd form. Anything with a time part or
            // another layout throws and is treated as invalid.
            LocalDate.parse(value);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isUrl(String value) {
        try {
            URI uri = new URI(value);
            // Needs both a scheme and a host, so mailto:x and /path fail even though they parse as
            // URIs.
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
