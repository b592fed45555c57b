/*
 * Turns HTTP calls on one A2A proxy's subscriptions into use-case calls: listing, CSV export,
 * reading, creating, accepting, rejecting, closing, transferring, pausing, resuming and changing
 * the end date of a subscription, plus renewing, revoking and setting the expiry of its API keys.
 * Each endpoint takes the same path through the code. It reads the proxy id from the apiId path
 * segment and builds the use case's Input from the current execution context, the caller's
 * principal name and the organization-admin flag. It then runs the use case and maps the output to
 * a DTO or CSV response, or answers 204 with no body. The request-scoped SecurityContext is the
 * only shared state, read on each call for identity and role. Every endpoint is gated by READ,
 * CREATE or UPDATE on API_SUBSCRIPTION.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.use_case.A2aSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ChangeSubscriptionEndDateUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExpireApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExportSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.PauseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RenewApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ResumeSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RevokeApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.TransferSubscriptionUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.AcceptSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ApiKeyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ChangeSubscriptionEndDateRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.RejectSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.RenewApiKeyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.SetApiKeyExpiryRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.SubscriptionDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.SubscriptionResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.TransferSubscriptionRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.SubscriptionDtoMapper;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Set;

/**
 * REST surface for A2A Subscriptions, nested under an existing A2A proxy.
 * Delegates to the A2A-specific use cases that take (executionContext, userId, isAdmin,
 * a2aProxyId, ...).
 *
 * <p>Scoped to RolePermission.API_SUBSCRIPTION; whether the caller is an
 * organization admin is passed along to the use cases via {@link #isAdmin()}.
 */
public class A2aSubscriptionResource {

    /**
     * Role name checked against the security context in isAdmin; built from the enum constant
     * names, it reads "ORGANIZATION:ADMIN". A caller holding that role reaches the use cases with
     * isAdmin true, and the use cases decide what that flag allows.
     */
    private static final String ORGANIZATION_ADMIN = RoleScope.ORGANIZATION.name() + ":" + SystemRole.ADMIN.name();

    /**
     * Used only by list; paging and filtering happen inside the use case, and this resource only
     * forwards page, perPage and the filter set.
     */
    @Inject
    private ListSubscriptionsUseCase listSubscriptionsUseCase;

    /**
     * Used only by exportAsCsv, which returns the use case's CSV text rather than a page of DTOs.
     */
    @Inject
    private ExportSubscriptionsUseCase exportSubscriptionsUseCase;

    /**
     * Bundle of use cases reached through accessors: get, create, accept, reject and close go
     * through it, while the key, transfer, pause, resume and end-date endpoints use the separately
     * injected use cases.
     */
    @Inject
    private A2aSubscriptionUseCases subscriptionUseCases;

    /**
     * Renew, revoke and expire each back one endpoint under {subscriptionId}/api-keys, and each
     * receives both the proxy id and the subscription id.
     */
    @Inject
    private RenewApiKeyUseCase renewApiKeyUseCase;

    @Inject
    private RevokeApiKeyUseCase revokeApiKeyUseCase;

    @Inject
    private ExpireApiKeyUseCase expireApiKeyUseCase;

    @Inject
    private TransferSubscriptionUseCase transferSubscriptionUseCase;

    @Inject
    private PauseSubscriptionUseCase pauseSubscriptionUseCase;

    @Inject
    private ResumeSubscriptionUseCase resumeSubscriptionUseCase;

    @Inject
    private ChangeSubscriptionEndDateUseCase changeSubscriptionEndDateUseCase;

    /**
     * Injected by JAX-RS for the current request; it supplies both the caller's principal and the
     * admin role check, so no endpoint takes identity from its parameters.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Request URI details, used only by create to build the Location header of the new
     * subscription.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Page<SubscriptionResponse> list(
        @PathParam("apiId") final String a2aProxyId,
        @QueryParam("page") @DefaultValue("0") @Min(value = 0, message = "Pagination page param must be >= 0") final int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(value = 1, message = "Pagination perPage param must be >= 1") final int perPage,
        @QueryParam("status") final List<SubscriptionStatus> statuses,
        @QueryParam("planId") final List<String> planIds,
        @QueryParam("applicationId") final List<String> applicationIds,
        @QueryParam("apiKey") final String apiKey
    ) {
        // Absent list parameters arrive from JAX-RS as empty lists, so each Set.copyOf gets a
        // collection. Copying also drops repeats, so planId=p1&planId=p1 filters on the single id
        // p1, and the resulting sets are unmodifiable.
        final SubscriptionFilters filters = new SubscriptionFilters(
            Set.copyOf(statuses),
            Set.copyOf(planIds),
            Set.copyOf(applicationIds),
            apiKey
        );
        // userId() runs while the Input is built, so a request without a principal fails with 401
        // here and the use case never runs.
        final ListSubscriptionsUseCase.Output output = listSubscriptionsUseCase.execute(
            new ListSubscriptionsUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, page, perPage, filters)
        );
        // Converts each subscription on the page returned by the use case with
        // SubscriptionDtoMapper.toDto.
        return output.subscriptions().map(SubscriptionDtoMapper::toDto);
    }

    /**
     * Takes the same query parameters and defaults as list. Here the proxy id is bound to
     * routerId, but it still comes from the apiId path segment. page and perPage are forwarded
     * unchanged to the export use case.
     */
    @GET
    @Path("_export")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ))
    @Produces("text/csv")
    public Response exportAsCsv(
        @PathParam("apiId") final String routerId,
        @QueryParam("page") @DefaultValue("0") @Min(value = 0, message = "Pagination page param must be >= 0") final int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(value = 1, message = "Pagination perPage param must be >= 1") final int perPage,
        @QueryParam("status") final List<SubscriptionStatus> statuses,
        @QueryParam("planId") final List<String> planIds,
        @QueryParam("applicationId") final List<String> applicationIds,
        @QueryParam("apiKey") final String apiKey
    ) {
        // Built the same way as in list; a change to filter handling must be made in both places
        // to keep export and listing consistent.
        final SubscriptionFilters filters = new SubscriptionFilters(
            Set.copyOf(statuses),
            Set.copyOf(planIds),
            Set.copyOf(applicationIds),
            apiKey
        );
        final ExportSubscriptionsUseCase.Output output = exportSubscriptionsUseCase.execute(
            new ExportSubscriptionsUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, page, perPage, filters)
        );
        // SubscriptionCsvResponse turns the CSV text and the proxy id into the HTTP response sent
        // back to the client.
        return SubscriptionCsvResponse.of(output.csv(), routerId);
    }

    /**
     * Reads one subscription of the proxy through the bundled get use case, which receives the
     * caller's id and admin flag, and returns the detailed DTO.
     */
    @GET
    @Path("{subscriptionId}")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse get(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId
    ) {
        final GetSubscriptionUseCase.Output output = subscriptionUseCases
            .get()
            .execute(new GetSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, subscriptionId));
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    @POST
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("apiId") final String a2aProxyId, @Valid @NotNull final CreateSubscriptionRequest request) {
        final CreateSubscriptionUseCase.Output output = subscriptionUseCases
            .create()
            .execute(new CreateSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, request));
        final SubscriptionResponse dto = SubscriptionDtoMapper.toDto(output.subscription());
        // The new id comes from the mapped DTO, and ResourceLocations.child combines it with the
        // request URI. Response.created then answers 201 with that Location header and the DTO as
        // body.
        final URI location = ResourceLocations.child(uriInfo, dto.id());
        return Response.created(location).entity(dto).build();
    }

    @POST
    @Path("{subscriptionId}/_accept")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse accept(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        final AcceptSubscriptionRequest request
    ) {
        // A missing body becomes AcceptSubscriptionRequest.empty(), so the use case never receives
        // null.
        final AcceptSubscriptionUseCase.Output output = subscriptionUseCases
            .accept()
            .execute(
                new AcceptSubscriptionUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    userId(),
                    isAdmin(),
                    a2aProxyId,
                    subscriptionId,
                    request != null ? request : AcceptSubscriptionRequest.empty()
                )
            );
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    /**
     * As with accept, a bare POST is allowed, and the response is the detailed DTO.
     */
    @POST
    @Path("{subscriptionId}/_reject")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse reject(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        final RejectSubscriptionRequest request
    ) {
        // A missing body becomes RejectSubscriptionRequest.empty(), so the use case never receives
        // null.
        final RejectSubscriptionUseCase.Output output = subscriptionUseCases
            .reject()
            .execute(
                new RejectSubscriptionUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    userId(),
                    isAdmin(),
                    a2aProxyId,
                    subscriptionId,
                    request != null ? request : RejectSubscriptionRequest.empty()
                )
            );
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Takes no body; like accept and reject, it returns the detailed DTO built from the use case
     * output.
     */
    @POST
    @Path("{subscriptionId}/_close")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse close(@PathParam("apiId") final String a2aProxyId, @PathParam("subscriptionId") final String subscriptionId) {
        final CloseSubscriptionUseCase.Output output = subscriptionUseCases
            .close()
            .execute(new CloseSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, subscriptionId));
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Uses the standalone renew use case and returns only the resulting key, mapped by
     * toApiKeyDto, not the subscription.
     */
    @POST
    @Path("{subscriptionId}/api-keys/_renew")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ApiKeyResponse renewApiKey(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        final RenewApiKeyRequest request
    ) {
        // A missing body becomes RenewApiKeyRequest.empty(), so the use case never receives a null
        // request.
        final RenewApiKeyUseCase.Output output = renewApiKeyUseCase.execute(
            new RenewApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                a2aProxyId,
                subscriptionId,
                request != null ? request : RenewApiKeyRequest.empty()
            )
        );
        return SubscriptionDtoMapper.toApiKeyDto(output.apiKey());
    }

    @POST
    @Path("{subscriptionId}/api-keys/{apiKeyId}/_revoke")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    public Response revokeApiKey(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        @PathParam("apiKeyId") final String apiKeyId
    ) {
        // The use case's result is not used, so success is reported only as 204 No Content.
        revokeApiKeyUseCase.execute(
            new RevokeApiKeyUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, subscriptionId, apiKeyId)
        );
        return Response.noContent().build();
    }

    @POST
    @Path("{subscriptionId}/api-keys/{apiKeyId}/_set_expiry")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setApiKeyExpiry(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        @PathParam("apiKeyId") final String apiKeyId,
        final SetApiKeyExpiryRequest request
    ) {
        // Unlike accept and renew, a missing body is not defaulted. expireAt is null both when the
        // body is absent and when it leaves out the field, and the use case decides what a null
        // expiry means.
        expireApiKeyUseCase.execute(
            new ExpireApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                a2aProxyId,
                subscriptionId,
                apiKeyId,
                request == null ? null : request.expireAt()
            )
        );
        return Response.noContent().build();
    }

    @POST
    @Path("{subscriptionId}/_transfer")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse transfer(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        @Valid final TransferSubscriptionRequest request
    ) {
        final TransferSubscriptionUseCase.Output output = transferSubscriptionUseCase.execute(
            new TransferSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, subscriptionId, request)
        );
        // Returns the summary DTO rather than the detailed DTO that accept, reject and close
        // return.
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Takes no body; the state change happens in the use case, and the updated subscription comes
     * back as the summary DTO.
     */
    @POST
    @Path("{subscriptionId}/_pause")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse pause(@PathParam("apiId") final String a2aProxyId, @PathParam("subscriptionId") final String subscriptionId) {
        final PauseSubscriptionUseCase.Output output = pauseSubscriptionUseCase.execute(
            new PauseSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, subscriptionId)
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Counterpart of pause, with the same inputs and response shape.
     */
    @POST
    @Path("{subscriptionId}/_resume")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse resume(@PathParam("apiId") final String a2aProxyId, @PathParam("subscriptionId") final String subscriptionId) {
        final ResumeSubscriptionUseCase.Output output = resumeSubscriptionUseCase.execute(
            new ResumeSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), a2aProxyId, subscriptionId)
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    @POST
    @Path("{subscriptionId}/_change_end_date")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse changeEndDate(
        @PathParam("apiId") final String a2aProxyId,
        @PathParam("subscriptionId") final String subscriptionId,
        @Valid final ChangeSubscriptionEndDateRequest request
    ) {
        final ChangeSubscriptionEndDateUseCase.Output output = changeSubscriptionEndDateUseCase.execute(
            new ChangeSubscriptionEndDateUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                a2aProxyId,
                subscriptionId,
                request
            )
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Asks the container whether the caller holds ORGANIZATION_ADMIN. The check is made again on
     * each call, and every endpoint passes the result to its use case.
     */
    private boolean isAdmin() {
        return securityContext.isUserInRole(ORGANIZATION_ADMIN);
    }

    /**
     * The principal's name is the user id given to every use case. It goes through getPrincipal,
     * so an anonymous request ends in 401 rather than a NullPointerException.
     */
    private String userId() {
        return getPrincipal().getName();
    }

    private Principal getPrincipal() {
        final Principal userPrincipal = securityContext.getUserPrincipal();
        // SecurityContext returns null when there is no authenticated user; throwing
        // WebApplicationException with UNAUTHORIZED lets JAX-RS answer 401 directly.
        if (userPrincipal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return userPrincipal;
    }
}
