/*
 * Serves the JSON endpoints that create, list, read, update, deploy, disable and delete
 * authorization policies. Every handler runs its body through AuthzCalls.execute, builds the
 * matching use case Input from path, query or body values, and turns the returned policy into an
 * AuthzPolicyResponse with AuthzPolicyDtoMapper. Handlers that change a policy resolve the caller
 * from the injected SecurityContext and hand it to the use case. The two read handlers take the
 * environment from GraviteeContext instead. Deploy and disable are gated by the PDP permission,
 * while the other handlers use the policies permission.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.service.exception.AuthzPolicyNotFoundException;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.model.CreateAuthzPolicyCommand;
import com.mineza.gamma.authorization.core.policy.model.UpdateAuthzPolicyCommand;
import com.mineza.gamma.authorization.core.policy.use_case.CreateAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.DeleteAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.DeployAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.DisableAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.FindPageAuthzPoliciesUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.GetAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.UpdateAuthzPolicyUseCase;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.rest.dto.AuthzPolicyRequest;
import com.mineza.gamma.authorization.rest.dto.AuthzPolicyResponse;
import com.mineza.gamma.authorization.rest.dto.PagedResponseDto;
import com.mineza.gamma.authorization.rest.dto.UpdateAuthzPolicyRequest;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.mapper.policy.AuthzPolicyDtoMapper;
import com.mineza.gamma.authorization.service.AuthzPolicyFilter;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Objects;

/**
 * AuthzRootResource returns this class from its /policies locator through ResourceContext, so the
 * container supplies the constructor arguments and the SecurityContext field.
 */
@Path("/policies")
@Tag(name = "Policies")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthzPoliciesResource {

    /**
     * Each handler uses exactly one of these use cases. They are final and set only by the
     * constructor.
     */
    private final CreateAuthzPolicyUseCase createUseCase;
    private final UpdateAuthzPolicyUseCase updateUseCase;
    private final DeployAuthzPolicyUseCase deployUseCase;
    private final DisableAuthzPolicyUseCase disableUseCase;
    private final FindPageAuthzPoliciesUseCase findPageUseCase;
    private final GetAuthzPolicyUseCase getUseCase;
    private final DeleteAuthzPolicyUseCase deleteUseCase;

    /**
     * JAX-RS injects this per request. Only the handlers that call AuthzCallerResolver read it, so
     * list and findById do not depend on it.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * All seven use cases come in through this injected constructor. No other code assigns them.
     */
    @Inject
    public AuthzPoliciesResource(
            CreateAuthzPolicyUseCase createUseCase,
            UpdateAuthzPolicyUseCase updateUseCase,
            DeployAuthzPolicyUseCase deployUseCase,
            DisableAuthzPolicyUseCase disableUseCase,
            FindPageAuthzPoliciesUseCase findPageUseCase,
            GetAuthzPolicyUseCase getUseCase,
            DeleteAuthzPolicyUseCase deleteUseCase) {
        this.createUseCase = createUseCase;
        this.updateUseCase = updateUseCase;
        this.deployUseCase = deployUseCase;
        this.disableUseCase = disableUseCase;
        this.findPageUseCase = findPageUseCase;
        this.getUseCase = getUseCase;
        this.deleteUseCase = deleteUseCase;
    }

    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_POLICIES, acls = RolePermissionAction.CREATE))
    @Operation(
            operationId = "createPolicy",
            summary = "Create a policy",
            description = "The policy is created in DRAFT and is not enforced until it is deployed. Its entityId "
                    + "is derived from the name at creation and then frozen.")
    @ApiResponses({
        @ApiResponse(
                responseCode = "201",
                description = "The policy was created",
                content = @Content(schema = @Schema(implementation = AuthzPolicyResponse.class))),
        @ApiResponse(
                responseCode = "400",
                description = "The request body or the policy text is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))),
        @ApiResponse(
                responseCode = "409",
                description = "Another policy already answers to the same entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public Response create(@NotNull @Valid AuthzPolicyRequest request) {
        // execute gives back whatever the lambda returns, so each handler keeps its own return
        // type. Here that is a Response, in list a PagedResponseDto.
        return AuthzCalls.execute(() -> {
            // Caller resolution happens inside the wrapped lambda, so a resolution failure goes
            // through the same AuthzCalls path as a use case failure.
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The environment comes from the resolved caller, not from the request. A body with no
            // kind is stored as GLOBAL, for example {name, policyText} gives kind GLOBAL. Policy
            // type, text and targets pass through unchanged.
            CreateAuthzPolicyUseCase.Output output = createUseCase.execute(new CreateAuthzPolicyUseCase.Input(
                    caller,
                    new CreateAuthzPolicyCommand(
                            caller.environmentId(),
                            request.name(),
                            Objects.requireNonNullElse(request.kind(), AuthzPolicyKind.GLOBAL),
                            request.policyType(),
                            request.policyText(),
                            request.targets())));
            // Status 201 is set explicitly because a plain return value would go out as 200. The
            // body carries the created policy as mapped by AuthzPolicyDtoMapper.
            return Response.status(Response.Status.CREATED)
                    .entity(AuthzPolicyDtoMapper.toDto(output.policy()))
                    .build();
        });
    }

    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_POLICIES, acls = RolePermissionAction.READ))
    @Operation(operationId = "listPolicies", summary = "List policies")
    @ApiResponses({
        @ApiResponse(
                responseCode = "200",
                description = "A page of policies",
                content = @Content(schema = @Schema(ref = "#/components/schemas/PagedResponseDtoAuthzPolicyResponse"))),
        @ApiResponse(
                responseCode = "400",
                description = "`page` or `perPage` is out of range",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public PagedResponseDto<AuthzPolicyResponse> list(
            @QueryParam("kind")
                @Parameter(
                        deprecated = true,
                        description = "Has no effect on evaluation. Policies created without a kind are stored as "
                                + "GLOBAL, so RESOURCE does not match them.")
                AuthzPolicyKind kind,
            @QueryParam("status") AuthzPolicyStatus status,
            @QueryParam("page") Integer page,
            @QueryParam("perPage") Integer perPage) {
        return AuthzCalls.execute(() -> {
            // The environment is read from GraviteeContext rather than from a resolved caller, so
            // this handler never touches securityContext.
            String env = GraviteeContext.getCurrentEnvironment();
            // With neither query value, Pageable.firstPage() is used. If either one is present,
            // the missing one is filled in. page=3 alone gives of(3, DEFAULT_PER_PAGE), and
            // perPage=50 alone gives of(1, 50).
            Pageable pageable = (page == null && perPage == null)
                    ? Pageable.firstPage()
                    : Pageable.of(page == null ? 1 : page, perPage == null ? Pageable.DEFAULT_PER_PAGE : perPage);
            // kind and status go into the filter as received and may be null when the query omits
            // them.
            FindPageAuthzPoliciesUseCase.Output output = findPageUseCase.execute(new FindPageAuthzPoliciesUseCase.Input(
                    env, new AuthzPolicyFilter(kind, status), pageable));
            // Each policy on the page is mapped one by one with AuthzPolicyDtoMapper.toDto, and
            // PagedResponseDto.from builds the response from output.page().
            return PagedResponseDto.from(output.page(), AuthzPolicyDtoMapper::toDto);
        });
    }

    @GET
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_POLICIES, acls = RolePermissionAction.READ))
    @Operation(operationId = "getPolicy", summary = "Get one policy")
    @ApiResponses({
        @ApiResponse(
                responseCode = "200",
                description = "The policy",
                content = @Content(schema = @Schema(implementation = AuthzPolicyResponse.class))),
        @ApiResponse(
                responseCode = "404",
                description = "No policy has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        @ApiResponse(
                responseCode = "409",
                description = "More than one policy answers to that `policy.<slug>` entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public AuthzPolicyResponse findById(
            @PathParam("id")
                @Parameter(
                        description = "The policy id, or the `policy.<slug>` entityId derived from its name")
                String id) {
        // Like list, this read handler takes the environment from GraviteeContext and does not
        // resolve a caller.
        return AuthzCalls.execute(() -> {
            String env = GraviteeContext.getCurrentEnvironment();
            // The use case returns an Optional policy. When it is empty,
            // AuthzPolicyNotFoundException is thrown with the environment and the id exactly as
            // given, which may be a raw id or a policy.<slug> entityId.
            return getUseCase
                    .execute(new GetAuthzPolicyUseCase.Input(env, id))
                    .policy()
                    .map(AuthzPolicyDtoMapper::toDto)
                    .orElseThrow(() -> new AuthzPolicyNotFoundException(env, id));
        });
    }

    @PUT
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_POLICIES, acls = RolePermissionAction.UPDATE))
    @Operation(
            operationId = "updatePolicy",
            summary = "Update a policy",
            description = "Replaces the name, policy text and targets. The kind, policy type and entityId are frozen "
                    + "at creation.")
    @ApiResponses({
        @ApiResponse(
                responseCode = "200",
                description = "The updated policy",
                content = @Content(schema = @Schema(implementation = AuthzPolicyResponse.class))),
        @ApiResponse(
                responseCode = "400",
                description = "The request body or the policy text is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))),
        @ApiResponse(
                responseCode = "404",
                description = "No policy has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        @ApiResponse(
                responseCode = "409",
                description = "More than one policy answers to that `policy.<slug>` entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public AuthzPolicyResponse update(
            @PathParam("id")
                @Parameter(
                        description = "The policy id, or the `policy.<slug>` entityId derived from its name")
                String id,
            @NotNull @Valid UpdateAuthzPolicyRequest request) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The command carries only name, policy text and targets. Kind and policy type cannot
            // be changed through this handler because the request values for them never reach the
            // use case.
            UpdateAuthzPolicyUseCase.Output output = updateUseCase.execute(new UpdateAuthzPolicyUseCase.Input(
                    caller,
                    id,
                    new UpdateAuthzPolicyCommand(request.name(), request.policyText(), request.targets())));
            // The response is the policy returned by the update use case, not a second read.
            return AuthzPolicyDtoMapper.toDto(output.policy());
        });
    }

    /**
     * This endpoint requires ENVIRONMENT_AUTHZ_PDP UPDATE rather than the policies permission, so
     * a caller allowed to edit policies may still be refused here.
     */
    @POST
    @Path("/{id}/deploy")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_PDP, acls = RolePermissionAction.UPDATE))
    @Operation(
            operationId = "deployPolicy",
            summary = "Deploy a policy",
            description = "Moves the policy to DEPLOYED so the PDPs serving its targets enforce it.")
    @ApiResponses({
        @ApiResponse(
                responseCode = "200",
                description = "The deployed policy",
                content = @Content(schema = @Schema(implementation = AuthzPolicyResponse.class))),
        @ApiResponse(
                responseCode = "404",
                description = "No policy has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        @ApiResponse(
                responseCode = "409",
                description = "The policy cannot move to DEPLOYED from its current status, or more than one "
                        + "policy answers to that `policy.<slug>` entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public AuthzPolicyResponse deploy(
            @PathParam("id")
                @Parameter(
                        description = "The policy id, or the `policy.<slug>` entityId derived from its name")
                String id) {
        return AuthzCalls.execute(() -> {
            // The caller is resolved inline and passed with the raw id. Status checks and slug
            // lookup happen in the use case.
            DeployAuthzPolicyUseCase.Output output =
                    deployUseCase.execute(new DeployAuthzPolicyUseCase.Input(AuthzCallerResolver.resolve(securityContext), id));
            return AuthzPolicyDtoMapper.toDto(output.policy());
        });
    }

    /**
     * Disable uses the same PDP permission as deploy, not the policies permission.
     */
    @POST
    @Path("/{id}/disable")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_PDP, acls = RolePermissionAction.UPDATE))
    @Operation(
            operationId = "disablePolicy",
            summary = "Disable a policy",
            description = "Moves the policy to DISABLED so the PDPs stop enforcing it. The policy text is kept.")
    @ApiResponses({
        @ApiResponse(
                responseCode = "200",
                description = "The disabled policy",
                content = @Content(schema = @Schema(implementation = AuthzPolicyResponse.class))),
        @ApiResponse(
                responseCode = "404",
                description = "No policy has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        @ApiResponse(
                responseCode = "409",
                description = "The policy cannot move to DISABLED from its current status, or more than one "
                        + "policy answers to that `policy.<slug>` entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public AuthzPolicyResponse disable(
            @PathParam("id")
                @Parameter(
                        description = "The policy id, or the `policy.<slug>` entityId derived from its name")
                String id) {
        return AuthzCalls.execute(() -> {
            // Same shape as deploy: the caller and the raw id go to the use case, and its returned
            // policy is mapped for the response.
            DisableAuthzPolicyUseCase.Output output =
                    disableUseCase.execute(new DisableAuthzPolicyUseCase.Input(AuthzCallerResolver.resolve(securityContext), id));
            return AuthzPolicyDtoMapper.toDto(output.policy());
        });
    }

    @DELETE
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_POLICIES, acls = RolePermissionAction.DELETE))
    @Operation(operationId = "deletePolicy", summary = "Delete a policy")
    @ApiResponses({
        @ApiResponse(responseCode = "204", description = "The policy was deleted"),
        @ApiResponse(
                responseCode = "404",
                description = "No policy has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))),
        @ApiResponse(
                responseCode = "409",
                description = "More than one policy answers to that `policy.<slug>` entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class)))
    })
    public Response delete(
            @PathParam("id")
                @Parameter(
                        description = "The policy id, or the `policy.<slug>` entityId derived from its name")
                String id) {
        return AuthzCalls.execute(() -> {
            // The use case output is not read. A successful call always answers 204 with no body.
            deleteUseCase.execute(new DeleteAuthzPolicyUseCase.Input(AuthzCallerResolver.resolve(securityContext), id));
            return Response.noContent().build();
        });
    }
}
