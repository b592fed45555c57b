/*
 * Serves the REST endpoints for one proxy's subscriptions: listing and CSV export, reading,
 * creating, state changes (accept, reject, close, pause, resume, transfer, change end date) and
 * API key renewal, revocation and expiry. Each handler follows the same path: it takes the
 * execution context from GraviteeContext, resolves the caller's id through getPrincipal, tests the
 * ENVIRONMENT_ADMIN role on the SecurityContext, packs these with the path ids and body into the
 * matching use case's Input, runs it, and maps the Output to a response DTO through
 * SubscriptionDtoMapper. The only state is the injected use cases and the per-request JAX-RS
 * context, so handlers do not depend on each other or on call order.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ChangeSubscriptionEndDateUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExpireApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExportSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpSubscriptionUseCases;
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
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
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

import java.security.Principal;
import java.util.List;
import java.util.Set;

/**
 * Holds no business rules itself; every decision about visibility, transitions and keys is left to
 * the use cases, which receive the caller id and admin flag so they can apply access rules.
 */
public class McpSubscriptionResource {

    /**
     * Role name checked on every request, built from the enum names, so it reads
     * "ENVIRONMENT:ADMIN"; renaming either enum constant changes which callers count as admins.
     */
    private static final String ENVIRONMENT_ADMIN = RoleScope.ENVIRONMENT.name() + ":" + SystemRole.ADMIN.name();

    /**
     * Use cases invoked directly; each is a single-operation dependency, unlike the grouped
     * McpSubscriptionUseCases below.
     */
    @Inject
    private ListSubscriptionsUseCase listSubscriptionsUseCase;

    @Inject
    private ExportSubscriptionsUseCase exportSubscriptionsUseCase;

    /**
     * Groups the get, create, accept, reject and close use cases, reached through accessors of the
     * same names before execute is called.
     */
    @Inject
    private McpSubscriptionUseCases subscriptionUseCases;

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
     * Supplied by the JAX-RS runtime for the current request; gives the principal and the role
     * test used by every handler.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Request URI data, used only by create to build the Location header of the new subscription.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Returns one page of subscriptions; page is zero-based and constrained to be at least 0,
     * perPage at least 1, with defaults 0 and 10 when omitted, so a bare request asks for the
     * first ten.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public Page<SubscriptionResponse> list(
        @PathParam("apiId") String mcpProxyId,
        @QueryParam("page") @DefaultValue("0") @Min(value = 0, message = "Pagination page param must be >= 0") int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(value = 1, message = "Pagination perPage param must be >= 1") int perPage,
        @QueryParam("status") List<SubscriptionStatus> statuses,
        @QueryParam("planId") List<String> planIds,
        @QueryParam("applicationId") List<String> applicationIds,
        @QueryParam("apiKey") String apiKey
    ) {
        // Read per call rather than cached, since the context belongs to the current request.
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        // Throws 401 before any use case runs when the request carries no principal.
        String userId = getPrincipal().getName();
        // The admin flag lets the use case widen what this caller may see; the @Permissions
        // annotation above only declares the required API_SUBSCRIPTION READ permission.
        boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // JAX-RS injects an empty list for an absent repeated query parameter, so Set.copyOf
        // receives empty lists rather than null; it also drops duplicates, e.g.
        // status=ACCEPTED&status=ACCEPTED becomes a one-element set. A missing apiKey stays null
        // in the filters.
        ListSubscriptionsUseCase.Output output = listSubscriptionsUseCase.execute(
            new ListSubscriptionsUseCase.Input(
                executionContext,
                userId,
                isAdmin,
                mcpProxyId,
                page,
                perPage,
                new SubscriptionFilters(Set.copyOf(statuses), Set.copyOf(planIds), Set.copyOf(applicationIds), apiKey)
            )
        );
        // Converts each subscription of the returned page into its response DTO with the same
        // mapper used by create, transfer, pause, resume and changeEndDate.
        return output.subscriptions().map(SubscriptionDtoMapper::toDto);
    }

    /**
     * Takes the same query parameters and constraints as list and builds the filters the same way,
     * so a given query string selects matching subscriptions in both endpoints; the result is
     * returned as text/csv.
     */
    @GET
    @Path("_export")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ) })
    @Produces("text/csv")
    public Response exportAsCsv(
        @PathParam("apiId") String routerId,
        @QueryParam("page") @DefaultValue("0") @Min(value = 0, message = "Pagination page param must be >= 0") int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(value = 1, message = "Pagination perPage param must be >= 1") int perPage,
        @QueryParam("status") List<SubscriptionStatus> statuses,
        @QueryParam("planId") List<String> planIds,
        @QueryParam("applicationId") List<String> applicationIds,
        @QueryParam("apiKey") String apiKey
    ) {
        // Page, perPage and filters are forwarded unchanged; which rows end up in the CSV is
        // decided by the export use case.
        ExportSubscriptionsUseCase.Output output = exportSubscriptionsUseCase.execute(
            new ExportSubscriptionsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                routerId,
                page,
                perPage,
                new SubscriptionFilters(Set.copyOf(statuses), Set.copyOf(planIds), Set.copyOf(applicationIds), apiKey)
            )
        );
        // Builds the HTTP response from the CSV text and the path id; the id is passed alongside
        // the content rather than inside it.
        return SubscriptionCsvResponse.of(output.csv(), routerId);
    }

    /**
     * Returns the detailed view of one subscription, identified by both the proxy id and the
     * subscription id so the use case can check they belong together.
     */
    @GET
    @Path("{subscriptionId}")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse get(@PathParam("apiId") String mcpProxyId, @PathParam("subscriptionId") String subscriptionId) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Goes through the grouped use cases; the detail output is mapped with toDetailDto, the
        // same richer shape returned by accept, reject and close.
        GetSubscriptionUseCase.Output output = subscriptionUseCases
            .get()
            .execute(new GetSubscriptionUseCase.Input(executionContext, userId, isAdmin, mcpProxyId, subscriptionId));
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Creates a subscription and answers 201 Created with the new DTO as body; the request body is
     * bean-validated before the method runs.
     */
    @POST
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.CREATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("apiId") String mcpProxyId, @Valid CreateSubscriptionRequest request) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // The raw request DTO is handed to the use case, which is responsible for interpreting its
        // fields.
        CreateSubscriptionUseCase.Output output = subscriptionUseCases
            .create()
            .execute(new CreateSubscriptionUseCase.Input(executionContext, userId, isAdmin, mcpProxyId, request));
        SubscriptionResponse dto = SubscriptionDtoMapper.toDto(output.subscription());
        // The Location is the request path followed by the id of the created subscription.
        return Response.created(ResourceLocations.child(uriInfo, dto.id())).entity(dto).build();
    }

    /**
     * Accepts a pending subscription; the body is optional and both absence and presence lead to
     * the same use case call.
     */
    @POST
    @Path("{subscriptionId}/_accept")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse accept(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        AcceptSubscriptionRequest request
    ) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // A missing body is replaced with AcceptSubscriptionRequest.empty(), so the use case never
        // receives a null request.
        AcceptSubscriptionUseCase.Output output = subscriptionUseCases
            .accept()
            .execute(
                new AcceptSubscriptionUseCase.Input(
                    executionContext,
                    userId,
                    isAdmin,
                    mcpProxyId,
                    subscriptionId,
                    request != null ? request : AcceptSubscriptionRequest.empty()
                )
            );
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Rejects a subscription; like accept, the body is optional and is defaulted before reaching
     * the use case.
     */
    @POST
    @Path("{subscriptionId}/_reject")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse reject(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        RejectSubscriptionRequest request
    ) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Substituting RejectSubscriptionRequest.empty() for a null body keeps the Input non-null
        // for the use case.
        RejectSubscriptionUseCase.Output output = subscriptionUseCases
            .reject()
            .execute(
                new RejectSubscriptionUseCase.Input(
                    executionContext,
                    userId,
                    isAdmin,
                    mcpProxyId,
                    subscriptionId,
                    request != null ? request : RejectSubscriptionRequest.empty()
                )
            );
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    @POST
    @Path("{subscriptionId}/_close")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse close(@PathParam("apiId") String mcpProxyId, @PathParam("subscriptionId") String subscriptionId) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        CloseSubscriptionUseCase.Output output = subscriptionUseCases
            .close()
            .execute(new CloseSubscriptionUseCase.Input(executionContext, userId, isAdmin, mcpProxyId, subscriptionId));
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Issues a new API key for the subscription and returns that key, not the subscription.
     */
    @POST
    @Path("{subscriptionId}/api-keys/_renew")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ApiKeyResponse renewApiKey(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        RenewApiKeyRequest request
    ) {
        // Calls its own injected use case rather than the grouped ones; a null body becomes
        // RenewApiKeyRequest.empty() so the use case always gets a request object.
        RenewApiKeyUseCase.Output output = renewApiKeyUseCase.execute(
            new RenewApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId,
                request != null ? request : RenewApiKeyRequest.empty()
            )
        );
        return SubscriptionDtoMapper.toApiKeyDto(output.apiKey());
    }

    /**
     * Revokes one key of the subscription; returns no body, so no media type is produced.
     */
    @POST
    @Path("{subscriptionId}/api-keys/{apiKeyId}/_revoke")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    public Response revokeApiKey(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        @PathParam("apiKeyId") String apiKeyId
    ) {
        revokeApiKeyUseCase.execute(
            new RevokeApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId,
                apiKeyId
            )
        );
        // 204 No Content signals success; any failure has to surface as an exception from the use
        // case.
        return Response.noContent().build();
    }

    /**
     * Sets or clears the expiry of one key; the body is optional and the endpoint answers 204 on
     * success.
     */
    @POST
    @Path("{subscriptionId}/api-keys/{apiKeyId}/_set_expiry")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setApiKeyExpiry(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        @PathParam("apiKeyId") String apiKeyId,
        SetApiKeyExpiryRequest request
    ) {
        // When the body is absent the expiry passed is null rather than a default object, unlike
        // accept, reject and renew; the use case decides what a null expiry means.
        expireApiKeyUseCase.execute(
            new ExpireApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId,
                apiKeyId,
                request == null ? null : request.expireAt()
            )
        );
        return Response.noContent().build();
    }

    /**
     * Moves the subscription as described by the validated body and returns the subscription's
     * summary view, not the detail view.
     */
    @POST
    @Path("{subscriptionId}/_transfer")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse transfer(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        @Valid TransferSubscriptionRequest request
    ) {
        // The request is handed to the use case as received, without the empty-default
        // substitution used by accept and reject.
        TransferSubscriptionUseCase.Output output = transferSubscriptionUseCase.execute(
            new TransferSubscriptionUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId,
                request
            )
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Pauses the subscription; no body is read, and the summary view of the updated subscription
     * is returned.
     */
    @POST
    @Path("{subscriptionId}/_pause")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse pause(@PathParam("apiId") String mcpProxyId, @PathParam("subscriptionId") String subscriptionId) {
        PauseSubscriptionUseCase.Output output = pauseSubscriptionUseCase.execute(
            new PauseSubscriptionUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId
            )
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Resumes a paused subscription; mirrors pause in inputs and output shape.
     */
    @POST
    @Path("{subscriptionId}/_resume")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse resume(@PathParam("apiId") String mcpProxyId, @PathParam("subscriptionId") String subscriptionId) {
        ResumeSubscriptionUseCase.Output output = resumeSubscriptionUseCase.execute(
            new ResumeSubscriptionUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId
            )
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Changes the subscription's end date from the validated body and returns the summary view.
     */
    @POST
    @Path("{subscriptionId}/_change_end_date")
    @Permissions({ @Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse changeEndDate(
        @PathParam("apiId") String mcpProxyId,
        @PathParam("subscriptionId") String subscriptionId,
        @Valid ChangeSubscriptionEndDateRequest request
    ) {
        // The whole request object is passed through; interpreting the new end date is left to the
        // use case.
        ChangeSubscriptionEndDateUseCase.Output output = changeSubscriptionEndDateUseCase.execute(
            new ChangeSubscriptionEndDateUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                mcpProxyId,
                subscriptionId,
                request
            )
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    /**
     * Shared by every handler to get the caller's id, making authentication a precondition of each
     * endpoint.
     */
    private Principal getPrincipal() {
        Principal userPrincipal = securityContext.getUserPrincipal();
        // A null principal means an unauthenticated request; answering 401 here stops the handler
        // before any use case sees a null user id.
        if (userPrincipal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return userPrincipal;
    }
}
