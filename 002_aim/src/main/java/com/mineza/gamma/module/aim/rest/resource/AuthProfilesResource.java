/*
 * Exposes create, read, update, delete and search of auth profiles in the current environment,
 * plus reads of profile usages and the gateway sync flag, and a dry test of replacement
 * credentials. Each endpoint builds a use case Input from the request and from GraviteeContext's
 * current organization and environment, then maps the output through WorkflowDtoMapper. Profile
 * responses also carry the owner's display name, resolved through UserService by
 * OwnerDisplayNames. They carry a CredentialActor as well, which is built from the caller's
 * principal name and admin flag. Permissions follow the verb: READ for queries, CREATE, UPDATE for
 * changes and tests, and DELETE.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialActor;
import com.mineza.gamma.module.aim.core.authprofile.model.RequestedOwner;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.use_case.CreateAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.DeleteAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetAuthProfileUsagesUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetCredentialGatewaySyncUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.ListAuthProfilesUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.TestCredentialReplacementUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.UpdateAuthProfileUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.AuthProfileResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.CreateAuthProfileRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.CredentialGatewaySyncResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.CredentialReplacementTestResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.TestCredentialReplacementRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.UpdateAuthProfileRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.WorkflowDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.BeanParam;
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

import java.net.URI;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Environment-scoped auth profiles. Access is enforced via environment-level {@code @Permissions}.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthProfilesResource {

    /**
     * Use cases arrive through the constructor and are final; only the security context is
     * field-injected per request.
     */
    private final CreateAuthProfileUseCase createAuthProfileUseCase;
    private final ListAuthProfilesUseCase listAuthProfilesUseCase;
    private final GetAuthProfileUseCase getAuthProfileUseCase;
    private final UpdateAuthProfileUseCase updateAuthProfileUseCase;
    private final DeleteAuthProfileUseCase deleteAuthProfileUseCase;
    private final GetAuthProfileUsagesUseCase getAuthProfileUsagesUseCase;
    private final TestCredentialReplacementUseCase testCredentialReplacementUseCase;
    private final GetCredentialGatewaySyncUseCase getCredentialGatewaySyncUseCase;
    /**
     * Used only to turn owner ids into display names for responses.
     */
    private final UserService userService;

    /**
     * Filled by JAX-RS for each request; actor() and create read the caller from it.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public AuthProfilesResource(
        CreateAuthProfileUseCase createAuthProfileUseCase,
        ListAuthProfilesUseCase listAuthProfilesUseCase,
        GetAuthProfileUseCase getAuthProfileUseCase,
        UpdateAuthProfileUseCase updateAuthProfileUseCase,
        DeleteAuthProfileUseCase deleteAuthProfileUseCase,
        GetAuthProfileUsagesUseCase getAuthProfileUsagesUseCase,
        TestCredentialReplacementUseCase testCredentialReplacementUseCase,
        GetCredentialGatewaySyncUseCase getCredentialGatewaySyncUseCase,
        final UserService userService
    ) {
        this.createAuthProfileUseCase = createAuthProfileUseCase;
        this.listAuthProfilesUseCase = listAuthProfilesUseCase;
        this.getAuthProfileUseCase = getAuthProfileUseCase;
        this.updateAuthProfileUseCase = updateAuthProfileUseCase;
        this.deleteAuthProfileUseCase = deleteAuthProfileUseCase;
        this.getAuthProfileUsagesUseCase = getAuthProfileUsagesUseCase;
        this.testCredentialReplacementUseCase = testCredentialReplacementUseCase;
        this.getCredentialGatewaySyncUseCase = getCredentialGatewaySyncUseCase;
        this.userService = userService;
    }

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public PageResponse<AuthProfileResponse> list(@QueryParam("q") String query, @BeanParam PaginationParam pagination) {
        // query is null when the q parameter is absent; the use case receives it as is together
        // with the requested page and page size.
        ListAuthProfilesUseCase.Output output = listAuthProfilesUseCase.execute(
            new ListAuthProfilesUseCase.Input(
                GraviteeContext.getCurrentEnvironment(),
                query,
                pagination.getPage(),
                pagination.getPerPage()
            )
        );
        AuthProfileRepository.Page page = output.page();
        // The actor is built once and reused for every row of the page.
        CredentialActor actor = actor();
        // Resolve the owners' display names of the whole page in one bulk lookup.
        OwnerDisplayNames.Resolved ownerNames = OwnerDisplayNames.forIds(userService, GraviteeContext.getExecutionContext(),
            page.content().stream().map(AuthProfile::owner).toList());
        // The totals come from the repository page's totalElements, not from the size of the
        // returned content, so clients can compute the page count.
        return new PageResponse<>(
            page
                .content()
                .stream()
                .map(ap -> WorkflowDtoMapper.toAuthProfileResponse(ap, null, ownerNames.nameOf(ap.owner()), actor))
                .toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /** Creates an auth profile in the caller's current organization and environment. */
    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }) })
    public Response create(@Valid CreateAuthProfileRequest request) {
        // The creator is recorded as the principal name, and RequestedOwner combines the requested
        // owner with its reference.
        CreateAuthProfileUseCase.Output output = createAuthProfileUseCase.execute(
            new CreateAuthProfileUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                request.name(),
                request.strategy(),
                WorkflowDtoMapper.toCredentials(request.credentials()),
                RequestUser.principalName(securityContext),
                RequestedOwner.of(request.owner(), request.ownerReference()),
                request.expiresAt(),
                request.origin(),
                request.serviceId()
            )
        );
        // A fresh profile has no credential context here, so null is passed; the owner name is
        // looked up individually.
        AuthProfileResponse dto = WorkflowDtoMapper.toAuthProfileResponse(output.profile(), null, ownerNameOf(output.profile()), actor());
        // Answers 201 with a relative Location of the form /auth-profiles/{id}, using the id the
        // mapper put into the DTO.
        return Response.created(URI.create("/auth-profiles/" + dto.id())).entity(dto).build();
    }

    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public Response get(@PathParam("id") UUID id) {
        GetAuthProfileUseCase.Output output = getAuthProfileUseCase.execute(
            new GetAuthProfileUseCase.Input(GraviteeContext.getCurrentEnvironment(), id)
        );
        // The only endpoint that passes the use case's credential context to the mapper.
        AuthProfileResponse dto = WorkflowDtoMapper.toAuthProfileResponse(
            output.profile(),
            output.credentialContext(),
            ownerNameOf(output.profile()),
            actor()
        );
        return Response.ok(dto).build();
    }

    /**
     * Reports whether credential gateway sync is enabled.
     */
    @GET
    @Path("/_gateway-sync")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public CredentialGatewaySyncResponse gatewaySync() {
        // Takes no environment or profile input; the flag is the same for every call of this
        // endpoint.
        return new CredentialGatewaySyncResponse(getCredentialGatewaySyncUseCase.execute().enabled());
    }

    /**
     * Lists the usages of the profile and whether the gateway keeps its last credential copy.
     */
    @GET
    @Path("/{id}/usages")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public Response usages(@PathParam("id") UUID id) {
        GetAuthProfileUsagesUseCase.Output output = getAuthProfileUsagesUseCase.execute(
            new GetAuthProfileUsagesUseCase.Input(GraviteeContext.getCurrentEnvironment(), id)
        );
        // Usages and the gatewayKeepsLastCopy flag are mapped together into one response body.
        return Response.ok(WorkflowDtoMapper.toAuthProfileUsagesResponse(output.usages(), output.gatewayKeepsLastCopy())).build();
    }

    @PUT
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }) })
    public Response update(@PathParam("id") UUID id, @Valid UpdateAuthProfileRequest request) {
        // The same actor is given to the use case and to the response mapper, so both see one
        // identity.
        CredentialActor actor = actor();
        // Credentials are converted only when the request carries them; otherwise null is passed
        // on. Removal of expiry or owner travels in the separate clear flags next to the new
        // values.
        UpdateAuthProfileUseCase.Output output = updateAuthProfileUseCase.execute(
            UpdateAuthProfileUseCase.Input
                .builder()
                .organizationId(GraviteeContext.getCurrentOrganization())
                .environmentId(GraviteeContext.getCurrentEnvironment())
                .actor(actor)
                .id(id)
                .name(request.name())
                .credentials(request.credentials() != null ? WorkflowDtoMapper.toCredentials(request.credentials()) : null)
                .expiresAt(request.expiresAt())
                .clearExpiresAt(request.clearExpiresAt())
                .serviceId(request.serviceId())
                .owner(RequestedOwner.of(request.owner(), request.ownerReference()))
                .clearOwner(request.clearOwner())
                .build()
        );
        // The whole update output, not just the profile, goes to a dedicated mapper together with
        // the resolved owner name.
        return Response.ok(WorkflowDtoMapper.toAuthProfileUpdateResponse(output, ownerNameOf(output.profile()), actor)).build();
    }

    /** Tests replacement credentials for the profile against a provider. */
    @POST
    @Path("/{id}/_test")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }) })
    public CredentialReplacementTestResponse testReplacement(
        @PathParam("id") UUID id,
        @Valid TestCredentialReplacementRequest request
    ) {
        // The profile id, target provider and candidate credentials go to the use case; the
        // profile id comes from the path, not the body.
        TestCredentialReplacementUseCase.Output output = testCredentialReplacementUseCase.execute(
            new TestCredentialReplacementUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                actor(),
                id,
                request.providerId(),
                WorkflowDtoMapper.toCredentials(request.credentials())
            )
        );
        // Every field of the test output is copied one-to-one into the response, including the
        // timing and the tested flag.
        return new CredentialReplacementTestResponse(
            output.providerId(),
            output.providerName(),
            output.passed(),
            output.code(),
            output.message(),
            output.elapsedMillis(),
            output.tested()
        );
    }

    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE }) })
    public Response delete(@PathParam("id") UUID id) {
        // The actor is passed for the deletion; on success the endpoint answers 204 with no body.
        deleteAuthProfileUseCase.execute(
            new DeleteAuthProfileUseCase.Input(GraviteeContext.getCurrentOrganization(), GraviteeContext.getCurrentEnvironment(), id, actor())
        );
        return Response.noContent().build();
    }

    /**
     * Built anew on each call from the current request's security context.
     */
    private CredentialActor actor() {
        // Audit identity and admin flag of the caller (see RequestUser).
        return new CredentialActor(RequestUser.principalName(securityContext), RequestUser.isAdmin(securityContext));
    }

    /** Resolved owner display name of the single given profile, possibly {@code null}. */
    private @Nullable String ownerNameOf(final AuthProfile profile) {
        // A single-id lookup, used where only one profile is rendered, unlike the bulk lookup in
        // list.
        return OwnerDisplayNames.forId(userService, GraviteeContext.getExecutionContext(), profile.owner());
    }
}
