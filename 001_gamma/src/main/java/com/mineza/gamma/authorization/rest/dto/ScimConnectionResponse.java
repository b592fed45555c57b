package com.mineza.gamma.authorization.rest.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimDiscoveryOutcome;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMethod;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * The response DTO for a SCIM connection. The token itself is never exposed to clients.
 *
 * @param id                    the connection id
 * @param name                  the human-readable name
 * @param slug                  the connection slug (max 59 chars)
 * @param source                the source identifier
 * @param baseUrl               the SCIM service provider base URL
 * @param authType              the authentication mode
 * @param authPrincipal         the authentication principal
 * @param authValuePrefix       the credential value prefix (never the token value itself)
 * @param tokenEndpoint         the OAuth 2.0 token endpoint, or {@code null}
 * @param tokenScope            the OAuth 2.0 scope, or {@code null}
 * @param identifierAttributePath the SCIM attribute path used as the identifier
 * @param scope                 the sync scope
 * @param cron                  the cron expression for the sync schedule
 * @param enabled               whether the connection is enabled
 * @param deactivateAbsent      whether absent principals are deactivated
 * @param syncLimit             the sync limit
 * @param environmentId         the environment this connection belongs to
 * @param createdAt             the creation timestamp
 * @param updatedAt             the last-update timestamp
 * @param nextRunAt             the next scheduled run, or {@code null}
 * @param syncedUpTo            the sync watermark, or {@code null}
 * @param lastFullSyncAt        the time of the last full sync, or {@code null}
 * @param lastModifiedFrozen    whether the last-modified watermark is frozen
 * @param paginationMode        the declared pagination mode
 * @param effectivePaginationMethod the pagination method a run would apply
 * @param discovery             what the directory advertised on its last capabilities read, or {@code null}
 * @param attributeMapping      the attribute mapping settings, per kind
 */
public record ScimConnectionResponse(
    String id,
    String name,
    String slug,
    String source,
    String baseUrl,
    ScimAuthType authType,
    String authPrincipal,
    String authValuePrefix,
    @Nullable String tokenEndpoint,
    @Nullable String tokenScope,
    String identifierAttributePath,
    ScimSyncScope scope,
    String cron,
    boolean enabled,
    boolean deactivateAbsent,
    int syncLimit,
    String environmentId,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant createdAt,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    Instant updatedAt,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    @Nullable
    Instant nextRunAt,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    @Nullable
    Instant syncedUpTo,
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
    @Nullable
    Instant lastFullSyncAt,
    boolean lastModifiedFrozen,
    ScimPaginationMode paginationMode,
    ScimPaginationMethod effectivePaginationMethod,
    @Nullable Discovery discovery,
    ScimAttributeMappingSettings attributeMapping
) {

    /**
     * A copy with the sync run state cleared: no next run, watermark or full-sync time, the
     * frozen flag unset, and the discovery's run outcome stripped.
     */
    public ScimConnectionResponse withoutSyncOutcomes() {
        // Arguments are positional in component order. createdAt and updatedAt are also Instants,
        // so a component added or moved near them still compiles but could blank the wrong field.
        // The three nulls go to nextRunAt, syncedUpTo and lastFullSyncAt, and the false goes to
        // lastModifiedFrozen. Identity, credentials' public parts, schedule, limits, pagination
        // and mapping carry over unchanged. A null discovery stays null.
        return new ScimConnectionResponse(id, name, slug, source, baseUrl, authType, authPrincipal,
            authValuePrefix, tokenEndpoint, tokenScope, identifierAttributePath, scope, cron, enabled,
            deactivateAbsent, syncLimit, environmentId, createdAt, updatedAt, null, null, null, false, paginationMode,
            effectivePaginationMethod, discovery == null ? null : discovery.withoutRunOutcome(),
            attributeMapping);
    }

    /**
     * The last observation of the directory, recorded by the last capabilities read.
     *
     * @param outcome       the last read's reachability verdict, or {@code null}
     * @param discoveredAt  when the directory's advertisement was read, or {@code null}
     * @param attemptedAt   when the directory was last tried, or {@code null}
     * @param detail        the detail of the last read, or {@code null}
     * @param filterSupported whether the directory evaluates filters, or {@code null} when unknown
     * @param pagination    how the directory pages lists, or {@code null} when unknown
     */
    public record Discovery(
        @Nullable ScimDiscoveryOutcome outcome,
        @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
        @Nullable
        Instant discoveredAt,
        @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT, without = { JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS, JsonFormat.Feature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS })
        @Nullable
        Instant attemptedAt,
        @Nullable String detail,
        @Nullable Boolean filterSupported,
        ScimDiscoveryResponse.@Nullable Pagination pagination
    ) {

        // Keeps the reachability verdict along with what the directory advertised about filtering
        // and paging. Clears both timestamps and the detail, so the copy no longer says when the
        // directory was read or tried, or what that read reported.
        Discovery withoutRunOutcome() {
            return new Discovery(outcome, null, null, null, filterSupported, pagination);
        }
    }
}
