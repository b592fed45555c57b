package com.mineza.gamma.authorization.core.scim.exception;

/**
 * A page request the directory refused as malformed: an HTTP 400 carrying a {@code scimType},
 * such as a cursor it rejected or a {@code count} it will not accept.
 */
public class ScimCursorRejectedException extends ScimDirectoryException {

    private final String scimType;

    /**
     * pageSize only appears in the invalidCount message and is ignored for any other scimType. A
     * null scimType falls to the cursor branch, since equals is called on the literal.
     */
    public ScimCursorRejectedException(String call, String scimType, int pageSize) {
        // For an invalidCount answer the message names the refused page size and the setting to lower.
        super(
            "invalidCount".equals(scimType)
                ? call +
                    " — the directory refused a page size of " +
                    pageSize +
                    " (invalidCount); lower gravitee.authz.scim.sync.page-size"
                : call + " — the directory rejected the cursor (" + scimType + ")",
            400,
            null
        );
        this.scimType = scimType;
    }

    public String scimType() {
        return scimType;
    }
}
