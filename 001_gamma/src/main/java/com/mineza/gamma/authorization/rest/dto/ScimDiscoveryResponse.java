package com.mineza.gamma.authorization.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.authorization.core.scim.model.ScimDiscoveryOutcome;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMethod;

import java.util.List;

/**
 * What a SCIM server said it supports. Null fields are left out of the JSON.
 *
 * @param outcome the reachability verdict behind this read's facts
 * @param discovered whether the server answered a discovery probe at all
 * @param fallback whether the defaults were used instead of the server's answer
 * @param detail the server-reported detail
 * @param authenticationSchemes the authentication schemes the server advertises
 * @param filterSupported whether the server evaluates a filter on list requests, or null when unknown
 * @param filterMaxResults the largest result window the server accepts for a filtered request
 * @param pagination how the server pages list requests
 * @param capabilities the server's optional capabilities
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ScimDiscoveryResponse(
    ScimDiscoveryOutcome outcome,
    boolean discovered,
    boolean fallback,
    String detail,
    List<AuthenticationScheme> authenticationSchemes,
    Boolean filterSupported,
    Long filterMaxResults,
    Pagination pagination,
    Capabilities capabilities
) {

    /**
     * One scheme as the server advertises it, with primary as the server flags it.
     */
    public record AuthenticationScheme(String type, String name, boolean primary) {}

    /**
     * Cursor and index support are reported separately. The page sizes and the cursor timeout are
     * boxed and may be null.
     */
    public record Pagination(
        ScimPaginationCapabilities.Support cursor,
        ScimPaginationCapabilities.Support index,
        ScimPaginationMethod defaultMethod,
        Integer defaultPageSize,
        Integer maxPageSize,
        Integer cursorTimeoutSeconds
    ) {}

    /**
     * Each optional feature reuses the pagination Support type. The NON_NULL setting on the outer
     * record covers only its own fields; these nested records carry no such annotation.
     */
    public record Capabilities(
        ScimPaginationCapabilities.Support patch,
        Bulk bulk,
        Filter filter,
        ScimPaginationCapabilities.Support changePassword,
        ScimPaginationCapabilities.Support sort,
        ScimPaginationCapabilities.Support etag
    ) {}

    /**
     * Both limits are boxed and may be null.
     */
    public record Bulk(ScimPaginationCapabilities.Support supported, Long maxOperations, Long maxPayloadSize) {}

    /**
     * maxResults is boxed and may be null.
     */
    public record Filter(ScimPaginationCapabilities.Support supported, Long maxResults) {}
}
