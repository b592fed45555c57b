/*
 * Checks a tag against the key pattern and builds the error text used when it does not match.
 */
package com.mineza.gamma.authorization.core.pdp.model;

import java.util.regex.Pattern;

/** A sharding tag key as the host derives it from a tag name: lower-case letters and digits joined by single dashes. */
public final class AuthzTargetPdpIdFormat {

    /**
     * Example: "eu-west-1" matches; "eu--west", "-eu" and "EU" do not.
     */
    private static final Pattern KEY = Pattern.compile("^[a-z0-9]+(?:-[a-z0-9]+)*$");

    private AuthzTargetPdpIdFormat() {}

    public static boolean isShardingTagKey(String tag) {
        // A null tag returns false instead of throwing.
        return tag != null && KEY.matcher(tag).matches();
    }

    public static String tagFormatMessage(String tag) {
        return "tag '" + tag + "' must be a sharding tag key: lower-case letters and digits joined by single dashes";
    }
}
