/*
 * Serves the management REST endpoints for one API's subscriptions and their API keys: paged
 * listing, CSV export, detail reads, creation, and state changes such as accept, reject, close,
 * pause, resume, transfer, end-date change and key renew, revoke or expiry. Each handler builds a
 * use-case Input from the same leading values: the Gravitee execution context, the caller's user
 * id, whether the caller holds the environment admin role, and the apiId path value. It then adds
 * any path ids or request body, runs the use case, and maps the output to a DTO through
 * SubscriptionDtoMapper or returns a status-only Response. Listing, export and detail reads need
 * READ on API_SUBSCRIPTION, creation needs CREATE, and every other endpoint needs UPDATE.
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
import com.mineza.gamma.module.aim.core.subscription.use_case.LlmSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.PauseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RenewApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ResumeSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RevokeApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.TransferSubscriptionUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;

/**
 * Management subscription endpoints for an LLM API. All operations are scoped
 * by {@code routerId}, taken from the {@code apiId} path parameter.
 */
public class LlmSubscriptionResource {

    /**
     * Enum constant names joined by a colon, giving ENVIRONMENT:ADMIN. This is the role string
     * isAdmin checks against the security context, so changing either enum name changes which
     * callers count as admins.
     */
    private static final String ENVIRONMENT_ADMIN = RoleScope.ENVIRONMENT.name() + ":" + SystemRole.ADMIN.name();

    /**
     * Runs the paged JSON listing. Export has its own use case below, although both receive the
     * same paging and filter shape.
     */
    @Inject
    private ListSubscriptionsUseCase listSubscriptionsUseCase;

    @Inject
    private ExportSubscriptionsUseCase exportSubscriptionsUseCase;

    /**
     * Bundle whose get, create, accept, reject and close accessors each return the use case for
     * that operation. Key, transfer, pause, resume and end-date operations instead go through the
     * separately injected use cases in this class.
     */
    @Inject
    private LlmSubscriptionUseCases subscriptionUseCases;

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
     * Source of the caller identity for userId and of the role check in isAdmin, so every handler
     * depends on it through those two helpers.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Read only by create, which derives the Location header of the 201 response from the current
     * request URI.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Bean Validation rejects page below 0 or perPage below 1 before the body runs. With no query
     * string, the request defaults to the first page of 10 subscriptions with no status, plan,
     * application or key filter.
     */
    @GET
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Page<SubscriptionResponse> list(
        @PathParam("apiId") String routerId,
        @QueryParam("page") @DefaultValue("0") @Min(value = 0, message = "Pagination page param must be >= 0") int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(value = 1, message = "Pagination perPage param must be >= 1") int perPage,
        @QueryParam("status") List<SubscriptionStatus> statuses,
        @QueryParam("planId") List<String> planIds,
        @QueryParam("applicationId") List<String> applicationIds,
        @QueryParam("apiKey") String apiKey
    ) {
        // For absent repeated query parameters, JAX-RS injects empty lists, which become empty
        // sets here. Set.copyOf also collapses repeats, so status=ACCEPTED&status=ACCEPTED reaches
        // the filter as a one-element set. It throws NullPointerException if a list contains a
        // null element. apiKey stays null when not given.
        var output = listSubscriptionsUseCase.execute(
            new ListSubscriptionsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                routerId,
                page,
                perPage,
                new SubscriptionFilters(
                    java.util.Set.copyOf(statuses),
                    java.util.Set.copyOf(planIds),
                    java.util.Set.copyOf(applicationIds),
                    apiKey
                )
            )
        );
        // Page.map converts each domain subscription to its response DTO while keeping the page's
        // paging metadata, so the JSON carries the same page number and totals the use case
        // produced.
        return output.subscriptions().map(SubscriptionDtoMapper::toDto);
    }

    /**
     * Takes exactly the same query parameters and defaults as list, including page and perPage.
     * The export use case therefore receives paging values, by default page 0 with 10 per page,
     * rather than an unbounded request.
     */
    @GET
    @Path("_export")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ))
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
        // Input mirrors the list call field for field, including the Set.copyOf conversion of the
        // three filter lists, so a filter change must be made in both handlers to keep them
        // consistent.
        var output = exportSubscriptionsUseCase.execute(
            new ExportSubscriptionsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                routerId,
                page,
                perPage,
                new SubscriptionFilters(
                    java.util.Set.copyOf(statuses),
                    java.util.Set.copyOf(planIds),
                    java.util.Set.copyOf(applicationIds),
                    apiKey
                )
            )
        );
        // The use case only returns the CSV content. SubscriptionCsvResponse wraps it together
        // with the router id into the text/csv HTTP response.
        return SubscriptionCsvResponse.of(output.csv(), routerId);
    }

    @GET
    @Path("{subscriptionId}")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse get(@PathParam("apiId") String routerId, @PathParam("subscriptionId") String subscriptionId) {
        // Looked up through the bundle. The output's detail record is mapped with toDetailDto, the
        // richer shape also returned by accept, reject and close.
        var output = subscriptionUseCases
            .get()
            .execute(new GetSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, subscriptionId));
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    @POST
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("apiId") String routerId, @Valid CreateSubscriptionRequest request) {
        // @Valid on the body makes Bean Validation reject constraint violations before this call.
        // The use case returns the created subscription, whose DTO id is then used for the
        // Location header.
        var output = subscriptionUseCases
            .create()
            .execute(new CreateSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, request));
        var dto = SubscriptionDtoMapper.toDto(output.subscription());
        // The Location is the request path followed by the id of the created subscription.
        return Response.created(ResourceLocations.child(uriInfo, dto.id())).entity(dto).build();
    }

    @POST
    @Path("{subscriptionId}/_accept")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse accept(
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        AcceptSubscriptionRequest request
    ) {
        // The body is optional. When the client sends none, AcceptSubscriptionRequest.empty() is
        // passed instead, so the use case never receives a null request object.
        var output = subscriptionUseCases
            .accept()
            .execute(
                new AcceptSubscriptionUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    userId(),
                    isAdmin(),
                    routerId,
                    subscriptionId,
                    request != null ? request : AcceptSubscriptionRequest.empty()
                )
            );
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    @POST
    @Path("{subscriptionId}/_reject")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse reject(
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        RejectSubscriptionRequest request
    ) {
        // Same optional-body rule as accept: a missing body becomes
        // RejectSubscriptionRequest.empty() before the use case runs, and the result is returned
        // as a detail DTO.
        var output = subscriptionUseCases
            .reject()
            .execute(
                new RejectSubscriptionUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    userId(),
                    isAdmin(),
                    routerId,
                    subscriptionId,
                    request != null ? request : RejectSubscriptionRequest.empty()
                )
            );
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    @POST
    @Path("{subscriptionId}/_close")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionDetailResponse close(@PathParam("apiId") String routerId, @PathParam("subscriptionId") String subscriptionId) {
        // Close takes no body and declares no @Consumes. Only the two path ids identify the
        // subscription to close.
        var output = subscriptionUseCases
            .close()
            .execute(new CloseSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, subscriptionId));
        return SubscriptionDtoMapper.toDetailDto(output.detail());
    }

    @POST
    @Path("{subscriptionId}/api-keys/_renew")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ApiKeyResponse renewApiKey(
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        RenewApiKeyRequest request
    ) {
        // Renewal runs through its own injected use case rather than the bundle. A missing body
        // becomes RenewApiKeyRequest.empty(), and the response is the resulting key mapped with
        // toApiKeyDto, not the subscription.
        var output = renewApiKeyUseCase.execute(
            new RenewApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                routerId,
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
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        @PathParam("apiKeyId") String apiKeyId
    ) {
        // The key is addressed by both subscriptionId and apiKeyId under the same router. On
        // success the handler returns 204 No Content with no body.
        revokeApiKeyUseCase.execute(
            new RevokeApiKeyUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, subscriptionId, apiKeyId)
        );
        return Response.noContent().build();
    }

    @POST
    @Path("{subscriptionId}/api-keys/{apiKeyId}/_set_expiry")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setApiKeyExpiry(
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        @PathParam("apiKeyId") String apiKeyId,
        SetApiKeyExpiryRequest request
    ) {
        // Unlike accept, reject and renew, a missing body is not replaced with an empty request.
        // The use case receives null as the expiry, and a body with no expireAt also yields null,
        // so both cases reach the use case identically.
        expireApiKeyUseCase.execute(
            new ExpireApiKeyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                routerId,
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
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        @Valid TransferSubscriptionRequest request
    ) {
        // @Valid checks the transfer body's constraints first. The request is then passed
        // unchanged, and the response is the summary SubscriptionResponse rather than the detail
        // shape.
        var output = transferSubscriptionUseCase.execute(
            new TransferSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, subscriptionId, request)
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    @POST
    @Path("{subscriptionId}/_pause")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse pause(@PathParam("apiId") String routerId, @PathParam("subscriptionId") String subscriptionId) {
        // Pause takes no body. Like resume, transfer and end-date change, it returns the summary
        // DTO built with toDto.
        var output = pauseSubscriptionUseCase.execute(
            new PauseSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, subscriptionId)
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    @POST
    @Path("{subscriptionId}/_resume")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse resume(@PathParam("apiId") String routerId, @PathParam("subscriptionId") String subscriptionId) {
        // Mirror of pause through its own use case: only path ids go in, and the updated
        // subscription comes back as a summary DTO.
        var output = resumeSubscriptionUseCase.execute(
            new ResumeSubscriptionUseCase.Input(GraviteeContext.getExecutionContext(), userId(), isAdmin(), routerId, subscriptionId)
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    @POST
    @Path("{subscriptionId}/_change_end_date")
    @Permissions(@Permission(value = RolePermission.API_SUBSCRIPTION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SubscriptionResponse changeEndDate(
        @PathParam("apiId") String routerId,
        @PathParam("subscriptionId") String subscriptionId,
        @Valid ChangeSubscriptionEndDateRequest request
    ) {
        // @Valid validates the body before this call. The whole request object goes to the use
        // case instead of single extracted fields as in setApiKeyExpiry.
        var output = changeSubscriptionEndDateUseCase.execute(
            new ChangeSubscriptionEndDateUseCase.Input(
                GraviteeContext.getExecutionContext(),
                userId(),
                isAdmin(),
                routerId,
                subscriptionId,
                request
            )
        );
        return SubscriptionDtoMapper.toDto(output.subscription());
    }

    private String userId() {
        // The principal name of the current request, obtained through RequestUser. It is the user
        // id placed in every use-case Input in this class.
        return RequestUser.principalName(securityContext);
    }

    private boolean isAdmin() {
        // Every use-case Input receives this flag alongside the user id, so a role name change in
        // ENVIRONMENT_ADMIN affects every endpoint at once.
        return securityContext.isUserInRole(ENVIRONMENT_ADMIN);
    }
}
