package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableMetadataException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableResponseTemplatesException;
import com.mineza.gamma.module.aim.core.deployable.model.AuditLogQuery;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableAnalytics;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableImageType;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataQuery;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSort;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSource;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePicture;
import com.mineza.gamma.module.aim.core.deployable.use_case.AddDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.CreateDeployableGenericNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.CreateDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableGenericNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeployDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAnalyticsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAuditEventTypesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAuditLogUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableCorsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableFailoverUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableGeneralUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableImageUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableMembersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableNotificationsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePromotionContextUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableResourcesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableResponseTemplatesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableSubscriptionSettingsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDynamicPropertyProviderConfigUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetGroupInheritedMembersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListApiRolesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListBroadcastRecipientsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListGroupsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.RequestDeployablePromotionUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.SearchDeployableUsersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.SendDeployableBroadcastUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.StartStopDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.TransferOwnershipUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableAnalyticsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableCorsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableFailoverUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableGeneralUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableGroupsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableImageUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployablePortalNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableResourcesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableResponseTemplatesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableSubscriptionSettingsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDynamicPropertyProviderConfigUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.AddDeployableMemberRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.AuditEventTypesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.AuditPageResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.BroadcastRecipientOptionResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.CreateDeployableMetadataRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.CreateDeploymentRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableCorsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableFailoverResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableGeneralResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableMembersResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableMetadataDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableMetadataPageResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableNotificationsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployablePromotionContextResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployablePropertiesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableResourcesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableResponseTemplatesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DeployableSubscriptionSettingsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DynamicPropertyProviderConfigResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.GenericNotificationDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.GroupOptionResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.GroupWithMembersResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.MemberDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PatchDeployableRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.PortalNotificationDto;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.RequestDeployablePromotionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.SendBroadcastRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.SendBroadcastResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.TransferOwnershipRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableBackgroundRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableCorsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableFailoverRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableGeneralRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableGroupsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableMemberRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableMetadataRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployablePictureRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployablePropertiesRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableResourcesRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableResponseTemplatesRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDeployableSubscriptionSettingsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UpdateDynamicPropertyProviderConfigRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.UserOptionResponse;

import io.gravitee.rest.api.exception.InvalidImageException;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.security.utils.ImageUtils;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * REST API for a single deployable. Each endpoint delegates to a dedicated use case.
 */
public class DeployableResource {

    @Inject
    private GetDeployableGeneralUseCase getDeployableGeneralUseCase;

    @Inject
    private UpdateDeployableGeneralUseCase updateDeployableGeneralUseCase;

    @Inject
    private GetDeployableImageUseCase getDeployableImageUseCase;

    @Inject
    private UpdateDeployableImageUseCase updateDeployableImageUseCase;

    @Inject
    private GetDeployableMetadataUseCase getDeployableMetadataUseCase;

    @Inject
    private CreateDeployableMetadataUseCase createDeployableMetadataUseCase;

    @Inject
    private UpdateDeployableMetadataUseCase updateDeployableMetadataUseCase;

    @Inject
    private DeleteDeployableMetadataUseCase deleteDeployableMetadataUseCase;

    @Inject
    private GetDeployablePropertiesUseCase getDeployablePropertiesUseCase;

    @Inject
    private UpdateDeployablePropertiesUseCase updateDeployablePropertiesUseCase;

    @Inject
    private GetDynamicPropertyProviderConfigUseCase getDynamicPropertyProviderConfigUseCase;

    @Inject
    private UpdateDynamicPropertyProviderConfigUseCase updateDynamicPropertyProviderConfigUseCase;

    @Inject
    private GetDeployableAnalyticsUseCase getDeployableAnalyticsUseCase;

    @Inject
    private UpdateDeployableAnalyticsUseCase updateDeployableAnalyticsUseCase;

    @Inject
    private GetDeployableCorsUseCase getDeployableCorsUseCase;

    @Inject
    private UpdateDeployableCorsUseCase updateDeployableCorsUseCase;

    @Inject
    private GetDeployableResponseTemplatesUseCase getDeployableResponseTemplatesUseCase;

    @Inject
    private UpdateDeployableResponseTemplatesUseCase updateDeployableResponseTemplatesUseCase;

    /**
     * This service backs the checks made inside methods on top of the annotations, for response
     * templates and through PathApiPermission.
     */
    @Inject
    private PermissionService permissionService;

    @Inject
    private GetDeployableFailoverUseCase getDeployableFailoverUseCase;

    @Inject
    private UpdateDeployableFailoverUseCase updateDeployableFailoverUseCase;

    @Inject
    private GetDeployableSubscriptionSettingsUseCase getDeployableSubscriptionSettingsUseCase;

    @Inject
    private UpdateDeployableSubscriptionSettingsUseCase updateDeployableSubscriptionSettingsUseCase;

    @Inject
    private GetDeployableResourcesUseCase getDeployableResourcesUseCase;

    @Inject
    private UpdateDeployableResourcesUseCase updateDeployableResourcesUseCase;

    @Inject
    private GetDeployableMembersUseCase getDeployableMembersUseCase;

    @Inject
    private AddDeployableMemberUseCase addDeployableMemberUseCase;

    @Inject
    private UpdateDeployableMemberUseCase updateDeployableMemberUseCase;

    @Inject
    private DeleteDeployableMemberUseCase deleteDeployableMemberUseCase;

    @Inject
    private ListApiRolesUseCase listApiRolesUseCase;

    @Inject
    private SearchDeployableUsersUseCase searchDeployableUsersUseCase;

    @Inject
    private GetDeployableNotificationsUseCase getDeployableNotificationsUseCase;

    @Inject
    private UpdateDeployablePortalNotificationUseCase updateDeployablePortalNotificationUseCase;

    @Inject
    private CreateDeployableGenericNotificationUseCase createDeployableGenericNotificationUseCase;

    @Inject
    private DeleteDeployableGenericNotificationUseCase deleteDeployableGenericNotificationUseCase;

    @Inject
    private DeleteDeployableUseCase deleteDeployableUseCase;

    @Inject
    private StartStopDeployableUseCase startStopDeployableUseCase;

    @Inject
    private DeployDeployableUseCase deployDeployableUseCase;

    @Inject
    private GetDeployableAuditLogUseCase getDeployableAuditLogUseCase;

    @Inject
    private GetDeployableAuditEventTypesUseCase getDeployableAuditEventTypesUseCase;

    @Inject
    private UpdateDeployableGroupsUseCase updateDeployableGroupsUseCase;

    @Inject
    private ListGroupsUseCase listGroupsUseCase;

    @Inject
    private GetGroupInheritedMembersUseCase getGroupInheritedMembersUseCase;

    @Inject
    private TransferOwnershipUseCase transferOwnershipUseCase;

    @Inject
    private ListBroadcastRecipientsUseCase listBroadcastRecipientsUseCase;

    @Inject
    private SendDeployableBroadcastUseCase sendDeployableBroadcastUseCase;

    @Inject
    private GetDeployablePromotionContextUseCase getDeployablePromotionContextUseCase;

    @Inject
    private RequestDeployablePromotionUseCase requestDeployablePromotionUseCase;

    /**
     * This is read on each call through getPrincipal and, for the general view, through
     * RequestUser.isAdmin.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * This is used only by the rollback sub-resource locator.
     */
    @Context
    private ResourceContext resourceContext;

    /** Browser cache horizon for image endpoints (24 hours). */
    private static final int IMAGE_CACHE_MAX_AGE_SECONDS = 86_400;

    /**
     * Returns the general fields of the named deployable.
     *
     * @param id deployable identifier
     * @return the general view of the deployable
     */
    @GET
    @Path("{apiId}/general")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableGeneralResponse getGeneral(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        // This is the only input here that also carries the caller's admin flag from the security
        // context.
        var output = getDeployableGeneralUseCase.execute(new GetDeployableGeneralUseCase.Input(id, executionContext, getPrincipal().getName(), RequestUser.isAdmin(securityContext)));
        return DeployableGeneralResponse.from(output.general());
    }

    /**
     * Updates the general fields of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the fields to update
     * @return the updated general view
     */
    @PUT
    @Path("{apiId}/general")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableGeneralResponse updateGeneral(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableGeneralRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The request DTO is handed to the use case as is; no conversion to a command happens in
        // this layer.
        var output = updateDeployableGeneralUseCase.execute(new UpdateDeployableGeneralUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return DeployableGeneralResponse.from(output.general());
    }

    /**
     * Returns the picture of the named deployable as raw bytes, with an {@code ETag} header
     * derived from the content and a {@code max-age} cache hint of 24 hours.
     *
     * @param request the inbound HTTP request, used to evaluate preconditions
     * @param id      deployable identifier
     * @return the picture, or a 200 response with no content when none is set
     */
    @GET
    @Path("{apiId}/picture")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    public Response getPicture(@Context Request request, @PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var image = getDeployableImageUseCase
            .execute(new GetDeployableImageUseCase.Input(id, DeployableImageType.PICTURE, executionContext))
            .image();
        return imageResponse(request, image);
    }

    /**
     * Replaces the picture of the named deployable after checking it with
     * {@code ImageUtils.verify}.
     *
     * @param id      deployable identifier
     * @param request the new picture
     * @return 204 no content on success
     * @throws jakarta.ws.rs.BadRequestException if the image is invalid
     */
    @PUT
    @Path("{apiId}/picture")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updatePicture(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployablePictureRequest request
    ) {
        try {
            // The picture is only verified, while the background below is verified and rescaled.
            // The bytes passed on are the ones from the request.
            ImageUtils.verify(request.picture());
        } catch (InvalidImageException ignored) {
            // The cause is dropped; every verification failure reaches the client as the same 400
            // message.
            throw new BadRequestException("Invalid image format");
        }

        var executionContext = GraviteeContext.getExecutionContext();
        updateDeployableImageUseCase.execute(new UpdateDeployableImageUseCase.Input(id, DeployableImageType.PICTURE, request.picture(), executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Removes the picture of the named deployable.
     *
     * @param id deployable identifier
     * @return 204 no content on success
     */
    @DELETE
    @Path("{apiId}/picture")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    public Response deletePicture(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        // A null image is how removal is expressed. Setting and clearing share one use case and
        // one permission.
        updateDeployableImageUseCase.execute(new UpdateDeployableImageUseCase.Input(id, DeployableImageType.PICTURE, null, executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Returns the background image of the named deployable. Same shape as
     * {@link #getPicture(Request, String)}.
     *
     * @param request the inbound HTTP request, used to evaluate preconditions
     * @param id      deployable identifier
     * @return the background, or a 200 response with no content when none is set
     */
    @GET
    @Path("{apiId}/background")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    public Response getBackground(@Context Request request, @PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var image = getDeployableImageUseCase
            .execute(new GetDeployableImageUseCase.Input(id, DeployableImageType.BACKGROUND, executionContext))
            .image();
        return imageResponse(request, image);
    }

    /**
     * Replaces the background image of the named deployable after checking it with
     * {@code ImageUtils.verifyAndRescale}.
     *
     * @param id      deployable identifier
     * @param request the new background
     * @return 204 no content on success
     * @throws jakarta.ws.rs.BadRequestException if the image is invalid
     */
    @PUT
    @Path("{apiId}/background")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateBackground(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableBackgroundRequest request
    ) {
        String background;
        try {
            // Verification runs before the execution context is read or the use case called, so an
            // invalid background never reaches storage.
            background = ImageUtils.verifyAndRescale(request.background());
        } catch (InvalidImageException ignored) {
            throw new BadRequestException("Invalid image format");
        }

        var executionContext = GraviteeContext.getExecutionContext();
        updateDeployableImageUseCase.execute(new UpdateDeployableImageUseCase.Input(id, DeployableImageType.BACKGROUND, background, executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Removes the background image of the named deployable.
     *
     * @param id deployable identifier
     * @return 204 no content on success
     */
    @DELETE
    @Path("{apiId}/background")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    public Response deleteBackground(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        // Null clears the background, mirroring the picture removal above.
        updateDeployableImageUseCase.execute(new UpdateDeployableImageUseCase.Input(id, DeployableImageType.BACKGROUND, null, executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Builds a 200 response carrying the raw image bytes, with an {@code ETag} header
     * derived from the content and a private {@code max-age} cache hint, or the response
     * from precondition evaluation when the caller's ETag matches. Without an image the
     * answer is 200 with no body.
     */
    private Response imageResponse(Request request, @Nullable DeployablePicture image) {
        // The image is marked private so shared caches must not store it. No-transform stops
        // intermediaries from re-encoding the image bytes. The max-age is 86,400 s = 24 × 60 × 60.
        CacheControl control = new CacheControl();
        control.setNoTransform(true);
        control.setMaxAge(IMAGE_CACHE_MAX_AGE_SECONDS);
        control.setPrivate(true);

        if (image != null && image.content() != null) {
            // The tag is the decimal string of the content's array hash. It depends only on the
            // bytes, so re-uploading identical bytes keeps the tag, and a change of media type
            // alone does not change it.
            EntityTag etag = new EntityTag(Integer.toString(Arrays.hashCode(image.content())));
            // A non-null builder means the caller's If-None-Match or other conditional headers
            // already settle the answer, typically 304. A null result means the full image must be
            // sent.
            Response.ResponseBuilder notModified = request.evaluatePreconditions(etag);
            if (notModified != null) {
                // The cache headers go on the short-circuit response too, so a revalidated client
                // gets a fresh 24-hour max-age.
                return notModified.cacheControl(control).build();
            }
            return Response.ok(image.content(), image.type())
                .cacheControl(control)
                .tag(etag)
                .build();
        }
        // A missing image, or an image with null content, yields 200 with an empty body rather
        // than 404. It still carries the cache headers, so clients cache the absence for the same
        // period.
        return Response.ok().cacheControl(control).build();
    }

    /**
     * Lists the metadata entries of the named deployable, optionally filtered by source
     * and sorted.
     *
     * @param id      deployable identifier
     * @param page    page number
     * @param perPage items per page
     * @param source  optional source filter ({@code GLOBAL} or {@code API})
     * @param sortBy  optional sort (key, name, format or value)
     * @return one page of metadata
     * @throws InvalidDeployableMetadataException if the source or sort value is unknown
     */
    @GET
    @Path("{apiId}/metadata")
    @Permissions({@Permission(value = RolePermission.API_METADATA, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableMetadataPageResponse getMetadata(
        @PathParam("apiId") String id,
        @QueryParam("page") @DefaultValue("1") int page,
        @QueryParam("perPage") @DefaultValue("10") int perPage,
        @QueryParam("source") String source,
        @QueryParam("sortBy") String sortBy
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // Both query values are parsed before the use case runs, so a bad source or sort fails the
        // request without any lookup.
        var query = new DeployableMetadataQuery(page, perPage, parseSource(source), parseSort(sortBy));
        var output = getDeployableMetadataUseCase.execute(new GetDeployableMetadataUseCase.Input(id, query, executionContext, getPrincipal().getName()));
        return DeployableMetadataPageResponse.from(output.page());
    }

    /**
     * Creates a metadata entry for the named deployable.
     *
     * @param id      deployable identifier
     * @param request the metadata to create
     * @return 201 Created carrying the created metadata entry
     */
    @POST
    @Path("{apiId}/metadata")
    @Permissions({@Permission(value = RolePermission.API_METADATA, acls = RolePermissionAction.CREATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createMetadata(
        @PathParam("apiId") String id,
        @Valid @NotNull CreateDeployableMetadataRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = createDeployableMetadataUseCase.execute(
            new CreateDeployableMetadataUseCase.Input(id, request.toCommand(), executionContext, getPrincipal().getName())
        );
        // This answers 201 with the created entry as the body; no Location header is set.
        return Response
            .status(Response.Status.CREATED)
            .entity(DeployableMetadataDto.from(output.metadata()))
            .build();
    }

    /**
     * Updates an existing metadata entry; the key in the path is authoritative.
     *
     * @param id      deployable identifier
     * @param key     metadata entry key
     * @param request the new values
     * @return the updated metadata entry
     */
    @PUT
    @Path("{apiId}/metadata/{key}")
    @Permissions({@Permission(value = RolePermission.API_METADATA, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableMetadataDto updateMetadata(
        @PathParam("apiId") String id,
        @PathParam("key") String key,
        @Valid @NotNull UpdateDeployableMetadataRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The path key is passed into the command, so it wins over any key in the body.
        var output = updateDeployableMetadataUseCase.execute(
            new UpdateDeployableMetadataUseCase.Input(id, request.toCommand(key), executionContext, getPrincipal().getName())
        );
        return DeployableMetadataDto.from(output.metadata());
    }

    /**
     * Deletes a metadata entry from the named deployable.
     *
     * @param id  deployable identifier
     * @param key metadata entry key
     * @return 204 No Content
     */
    @DELETE
    @Path("{apiId}/metadata/{key}")
    @Permissions({@Permission(value = RolePermission.API_METADATA, acls = RolePermissionAction.DELETE)})
    public Response deleteMetadata(
        @PathParam("apiId") String id,
        @PathParam("key") String key
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        deleteDeployableMetadataUseCase.execute(new DeleteDeployableMetadataUseCase.Input(id, key, executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Null, empty and whitespace-only values all mean "no filter" and become null. Any other value
     * must parse, or the request fails with InvalidDeployableMetadataException, which names the
     * expected values.
     */
    private static @Nullable DeployableMetadataSource parseSource(@Nullable String source) {
        if (source == null || source.isBlank()) {
            return null;
        }
        return DeployableMetadataSource
            .parse(source)
            .orElseThrow(() ->
                new InvalidDeployableMetadataException("Unknown metadata source \"" + source + "\". Expected GLOBAL or API.")
            );
    }

    /**
     * Same rules as the source filter: null or blank means no sort, and an unknown value throws.
     */
    private static @Nullable DeployableMetadataSort parseSort(@Nullable String sortBy) {
        if (sortBy == null || sortBy.isBlank()) {
            return null;
        }
        return DeployableMetadataSort
            .parse(sortBy)
            .orElseThrow(() ->
                new InvalidDeployableMetadataException("Unknown metadata sort \"" + sortBy + "\". Expected key, name, format or value.")
            );
    }

    /**
     * Returns the properties of the named deployable.
     */
    @GET
    @Path("{apiId}/properties")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployablePropertiesResponse getProperties(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployablePropertiesUseCase
            .execute(new GetDeployablePropertiesUseCase.Input(id, executionContext, getPrincipal().getName()));
        return DeployablePropertiesResponse.from(output.properties());
    }

    /**
     * Replaces the properties of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the property list
     * @return the updated properties
     */
    @PUT
    @Path("{apiId}/properties")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployablePropertiesResponse updateProperties(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployablePropertiesRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployablePropertiesUseCase
            .execute(new UpdateDeployablePropertiesUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return DeployablePropertiesResponse.from(output.properties());
    }

    /**
     * Reads the dynamic property provider configuration of the named deployable.
     *
     * @return the dynamic property provider configuration
     */
    @GET
    @Path("{apiId}/properties/dynamic-provider")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicPropertyProviderConfigResponse getDynamicPropertyProvider(@PathParam("apiId") String id) {
        // Unlike the other endpoints, only the path id goes to this use case; neither the
        // execution context nor the user name is passed.
        var output = getDynamicPropertyProviderConfigUseCase
            .execute(new GetDynamicPropertyProviderConfigUseCase.Input(id));
        return DynamicPropertyProviderConfigResponse.from(output.config());
    }

    /**
     * Writes the dynamic property provider configuration of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the provider configuration
     * @return the configuration returned by the use case
     */
    @PUT
    @Path("{apiId}/properties/dynamic-provider")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DynamicPropertyProviderConfigResponse updateDynamicPropertyProvider(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDynamicPropertyProviderConfigRequest request
    ) {
        // Only the id and the converted command are passed here, with no context or user name.
        var output = updateDynamicPropertyProviderConfigUseCase
            .execute(new UpdateDynamicPropertyProviderConfigUseCase.Input(id, request.toCommand()));
        return DynamicPropertyProviderConfigResponse.from(output.config());
    }

    /**
     * Returns the analytics configuration of the named deployable.
     *
     * @param id deployable identifier
     * @return the analytics configuration
     */
    @GET
    @Path("{apiId}/analytics")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableAnalytics getAnalytics(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableAnalyticsUseCase.execute(new GetDeployableAnalyticsUseCase.Input(id, executionContext, getPrincipal().getName()));
        return output.analytics();
    }

    /**
     * Saves the analytics configuration of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the analytics configuration to save
     * @return the saved analytics configuration
     */
    @PUT
    @Path("{apiId}/analytics")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableAnalytics updateAnalytics(
        @PathParam("apiId") String id,
        @NotNull DeployableAnalytics request
    ) {
        // The domain model serves as both body and response. Only the `@NotNull` constraint is
        // declared on the parameter here, with no `@Valid`.
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployableAnalyticsUseCase
            .execute(new UpdateDeployableAnalyticsUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return output.analytics();
    }

    /**
     * Returns the CORS configuration of the named deployable.
     *
     * @param id deployable identifier
     * @return the CORS configuration
     */
    @GET
    @Path("{apiId}/cors")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableCorsResponse getCors(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableCorsUseCase.execute(new GetDeployableCorsUseCase.Input(id, executionContext, getPrincipal().getName()));
        return DeployableCorsResponse.from(output.cors());
    }

    /**
     * Saves the CORS configuration of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the CORS configuration to save
     * @return the saved CORS configuration
     */
    @PUT
    @Path("{apiId}/cors")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableCorsResponse updateCors(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableCorsRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployableCorsUseCase
            .execute(new UpdateDeployableCorsUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return DeployableCorsResponse.from(output.cors());
    }

    /**
     * Returns the response templates of the named deployable. The result is empty when the
     * caller lacks {@code api-definition:read}.
     *
     * @param id                deployable identifier
     * @param apiQueryParameter the {@code api} query parameter; when present the endpoint fails
     * @return the response templates, empty when the caller cannot read the API definition
     * @throws InvalidDeployableResponseTemplatesException if the {@code api} query parameter is present
     */
    @GET
    @Path("{apiId}/response-templates")
    @Permissions({
        // Whatever these annotations let through, the in-method check below is what decides
        // between an empty and a full result.
        @Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ),
        @Permission(value = RolePermission.API_RESPONSE_TEMPLATES, acls = RolePermissionAction.READ),
    })
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableResponseTemplatesResponse getResponseTemplates(
        @PathParam("apiId") String id,
        @QueryParam("api") String apiQueryParameter
    ) {
        // The `api` query parameter is refused before anything else runs. This includes the use
        // case and the permission check below.
        rejectApiQueryParameter(apiQueryParameter);
        var executionContext = GraviteeContext.getExecutionContext();

        // The use case runs before the permission check. The templates are therefore loaded, and
        // any error from loading them reaches the caller, even when the result is then thrown away
        // for a caller without api-definition:read.
        var output = getDeployableResponseTemplatesUseCase
            .execute(new GetDeployableResponseTemplatesUseCase.Input(id, executionContext));

        // Callers without api-definition:read get an empty result rather than an error.
        if (!permissionService.hasPermission(
            executionContext,
            RolePermission.API_DEFINITION,
            id,
            RolePermissionAction.READ
        )) {
            return DeployableResponseTemplatesResponse.empty();
        }
        return DeployableResponseTemplatesResponse.from(output.templates());
    }

    /**
     * Replaces the response templates of the named deployable. On top of the annotated
     * permissions, {@code api-definition:read} is required.
     *
     * @param id                deployable identifier
     * @param apiQueryParameter the {@code api} query parameter; when present the endpoint fails
     * @param request           the response templates to save
     * @return the stored templates
     * @throws InvalidDeployableResponseTemplatesException if the {@code api} query parameter is present
     * @throws ForbiddenAccessException if the caller lacks api-definition:read
     */
    @PUT
    @Path("{apiId}/response-templates")
    @Permissions({
        @Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE),
        @Permission(value = RolePermission.API_GATEWAY_DEFINITION, acls = RolePermissionAction.UPDATE),
    })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableResponseTemplatesResponse updateResponseTemplates(
        @PathParam("apiId") String id,
        @QueryParam("api") String apiQueryParameter,
        @Valid @NotNull UpdateDeployableResponseTemplatesRequest request
    ) {
        // The parameter is rejected first here as well, so even a caller who would get a 403 sees
        // the parameter error instead.
        rejectApiQueryParameter(apiQueryParameter);
        var executionContext = GraviteeContext.getExecutionContext();

        // api-definition:read is checked on top of the write permission; failing it answers 403.
        if (!permissionService.hasPermission(
            executionContext,
            RolePermission.API_DEFINITION,
            id,
            RolePermissionAction.READ
        )) {
            throw new ForbiddenAccessException();
        }

        var output = updateDeployableResponseTemplatesUseCase
            .execute(new UpdateDeployableResponseTemplatesUseCase.Input(
                id,
                request.toDeployableResponseTemplates(),
                executionContext,
                getPrincipal().getName()
            ));
        return DeployableResponseTemplatesResponse.from(output.templates());
    }

    /** The response-templates endpoints reject the {@code api} query parameter. */
    private static void rejectApiQueryParameter(@Nullable String apiQueryParameter) {
        if (apiQueryParameter != null) {
            throw new InvalidDeployableResponseTemplatesException(
                "The api query parameter is not accepted on this endpoint."
            );
        }
    }

    /**
     * Returns the failover configuration of the named deployable.
     *
     * @param id deployable identifier
     * @return the failover configuration
     */
    @GET
    @Path("{apiId}/failover")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableFailoverResponse getFailover(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableFailoverUseCase.execute(new GetDeployableFailoverUseCase.Input(id, executionContext, getPrincipal().getName()));
        return DeployableFailoverResponse.from(output.failover());
    }

    /**
     * Saves the failover configuration of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the failover configuration to save
     * @return the saved failover configuration
     */
    @PUT
    @Path("{apiId}/failover")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableFailoverResponse updateFailover(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableFailoverRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployableFailoverUseCase
            .execute(new UpdateDeployableFailoverUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return DeployableFailoverResponse.from(output.failover());
    }

    /**
     * Returns the subscription settings of the named deployable, after an explicit
     * api-definition:read check on the path API.
     *
     * @param id deployable identifier
     * @return the subscription settings
     */
    @GET
    @Path("{apiId}/subscription-settings")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableSubscriptionSettingsResponse getSubscriptionSettings(@PathParam("apiId") String id) {
        // This is an explicit read check on the path id, run before the execution context is read
        // and the use case executes. A failure stops the request without loading the settings.
        PathApiPermission.require(permissionService, id, RolePermissionAction.READ,
            RolePermission.API_DEFINITION);
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableSubscriptionSettingsUseCase.execute(
            new GetDeployableSubscriptionSettingsUseCase.Input(id, executionContext));
        return DeployableSubscriptionSettingsResponse.from(output.settings());
    }

    /**
     * Saves the subscription settings of the named deployable, after explicit checks of
     * api-definition:read and of update on the definition rights for the path API.
     *
     * @param id      deployable identifier
     * @param request the subscription settings to save
     * @return the saved subscription settings
     */
    @PUT
    @Path("{apiId}/subscription-settings")
    @Permissions({
        @Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE),
        @Permission(value = RolePermission.API_GATEWAY_DEFINITION, acls = RolePermissionAction.UPDATE),
    })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableSubscriptionSettingsResponse updateSubscriptionSettings(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableSubscriptionSettingsRequest request
    ) {
        // Explicit checks on the path API in addition to the annotated permissions.
        PathApiPermission.require(permissionService, id, RolePermissionAction.READ,
            RolePermission.API_DEFINITION);
        // The update check runs only after the read check has passed, so a caller with update but
        // not read rights is refused at the first check.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE,
            RolePermission.API_DEFINITION, RolePermission.API_GATEWAY_DEFINITION);
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployableSubscriptionSettingsUseCase.execute(
            new UpdateDeployableSubscriptionSettingsUseCase.Input(
                id, request.toSettings(), executionContext, getPrincipal().getName()));
        return DeployableSubscriptionSettingsResponse.from(output.settings());
    }

    /**
     * Returns the resources of the named deployable.
     *
     * @param id deployable identifier
     * @return the resources
     */
    @GET
    @Path("{apiId}/resources")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableResourcesResponse getResources(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableResourcesUseCase.execute(
            new GetDeployableResourcesUseCase.Input(id, executionContext, getPrincipal().getName()));
        return DeployableResourcesResponse.from(output.resources());
    }

    /**
     * Replaces the resources of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the resources to save
     * @return the saved resources
     */
    @PUT
    @Path("{apiId}/resources")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableResourcesResponse updateResources(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableResourcesRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployableResourcesUseCase.execute(
            new UpdateDeployableResourcesUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return DeployableResourcesResponse.from(output.resources());
    }

    /**
     * Lists the members of the named deployable.
     *
     * @param id deployable identifier
     * @return the members of the deployable
     */
    @GET
    @Path("{apiId}/members")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableMembersResponse getMembers(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableMembersUseCase.execute(new GetDeployableMembersUseCase.Input(id, executionContext));
        return DeployableMembersResponse.from(output.members());
    }

    /**
     * Adds a user as a member of the named deployable with the given role.
     *
     * @param id      deployable identifier
     * @param request the user to add and the role to grant
     * @return the added member
     */
    @POST
    @Path("{apiId}/members")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.CREATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public MemberDto addMember(
        @PathParam("apiId") String id,
        @Valid @NotNull AddDeployableMemberRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // No user name is passed; the use case receives only the ids, the role name and the
        // context.
        var output = addDeployableMemberUseCase.execute(new AddDeployableMemberUseCase.Input(
            id, request.userId(), request.roleName(), executionContext));
        return MemberDto.from(output.member());
    }

    /**
     * Changes the role of a member of the named deployable.
     *
     * @param id       deployable identifier
     * @param memberId identifier of the member to update
     * @param request  the role to grant
     * @return the updated member
     */
    @PUT
    @Path("{apiId}/members/{memberId}")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public MemberDto updateMember(
        @PathParam("apiId") String id,
        @PathParam("memberId") String memberId,
        @Valid @NotNull UpdateDeployableMemberRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The member id from the path picks the member; the body supplies only the role name.
        var output = updateDeployableMemberUseCase.execute(new UpdateDeployableMemberUseCase.Input(
            id, memberId, request.roleName(), executionContext));
        return MemberDto.from(output.member());
    }

    /**
     * Removes a member from the named deployable.
     *
     * @param id       deployable identifier
     * @param memberId identifier of the member to remove
     * @return 204 No Content
     */
    @DELETE
    @Path("{apiId}/members/{memberId}")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.DELETE)})
    public Response deleteMember(
        @PathParam("apiId") String id,
        @PathParam("memberId") String memberId
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // No user name is passed to the removal, unlike the metadata and notification deletions.
        deleteDeployableMemberUseCase.execute(new DeleteDeployableMemberUseCase.Input(id, memberId, executionContext));
        return Response.noContent().build();
    }

    /**
     * Replaces the groups of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the group identifiers to set
     * @return the updated general view
     */
    @PUT
    @Path("{apiId}/groups")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableGeneralResponse updateGroups(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateDeployableGroupsRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The response is the general view rather than a group list, so callers see the groups as
        // part of that view.
        var output = updateDeployableGroupsUseCase.execute(
            new UpdateDeployableGroupsUseCase.Input(id, request.groupIds(), executionContext, getPrincipal().getName()));
        return DeployableGeneralResponse.from(output.general());
    }

    /**
     * Lists the members the named deployable inherits from its groups, per group.
     *
     * @param id deployable identifier
     * @return one entry per group with its members
     */
    @GET
    @Path("{apiId}/groups/members")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public List<GroupWithMembersResponse> getGroupInheritedMembers(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getGroupInheritedMembersUseCase.execute(
            new GetGroupInheritedMembersUseCase.Input(id, executionContext, getPrincipal().getName()));
        // `toList()` yields an unmodifiable list, with one entry per group returned by the use
        // case.
        return output.groups().stream().map(GroupWithMembersResponse::from).toList();
    }

    /**
     * Lists the group options of the environment.
     *
     * @return the groups as options
     */
    @GET
    @Path("groups")
    @Permissions({@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public List<GroupOptionResponse> listGroups() {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = listGroupsUseCase.execute(new ListGroupsUseCase.Input(executionContext));
        return output.groups().stream().map(GroupOptionResponse::from).toList();
    }

    /**
     * Transfers the ownership of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the new owner and the role for the previous owner
     * @return 204 No Content
     */
    @POST
    @Path("{apiId}/_transfer-ownership")
    @Permissions({@Permission(value = RolePermission.API_MEMBER, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response transferOwnership(
        @PathParam("apiId") String id,
        @Valid @NotNull TransferOwnershipRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The role for the previous owner is passed alongside the new owner's id, reference and
        // type; no user name from the security context is passed.
        transferOwnershipUseCase.execute(new TransferOwnershipUseCase.Input(
            id,
            request.userId(),
            request.userReference(),
            request.userType(),
            request.poRole(),
            executionContext));
        return Response.noContent().build();
    }

    /**
     * Lists the API role names of the current organization.
     *
     * @return role names
     */
    @GET
    @Path("api-roles")
    @Permissions({@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public List<String> listApiRoles() {
        var executionContext = GraviteeContext.getExecutionContext();
        // Roles are scoped by the organization of the current execution context, not by the
        // environment.
        var output = listApiRolesUseCase.execute(new ListApiRolesUseCase.Input(executionContext.getOrganizationId()));
        return output.roles();
    }

    /**
     * Searches users matching the given term.
     *
     * @param query the search term
     * @return the matching users
     */
    @GET
    @Path("users/search")
    @Permissions({@Permission(value = RolePermission.ORGANIZATION_USERS, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public List<UserOptionResponse> searchUsers(@QueryParam("q") String query) {
        var executionContext = GraviteeContext.getExecutionContext();
        // When `q` is absent the term is null and is passed on unchanged.
        var output = searchDeployableUsersUseCase.execute(new SearchDeployableUsersUseCase.Input(executionContext, query));
        return output.users().stream().map(UserOptionResponse::from).toList();
    }

    /**
     * Starts the named deployable when {@code started} is true, otherwise stops it.
     *
     * @param id      deployable identifier
     * @param request the target state
     * @return the general view after the change
     */
    @PATCH
    @Path("{apiId}")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableGeneralResponse patch(
        @PathParam("apiId") String id,
        @Valid @NotNull PatchDeployableRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // Only an explicit true starts the deployable. A false or null `started` value, including
        // a body that omits the field, stops it.
        var input = Boolean.TRUE.equals(request.started())
            ? StartStopDeployableUseCase.Input.start(id, executionContext, getPrincipal().getName())
            : StartStopDeployableUseCase.Input.stop(id, executionContext, getPrincipal().getName());
        var output = startStopDeployableUseCase.execute(input);
        return DeployableGeneralResponse.from(output.general());
    }

    /**
     * Requests a deployment of the named deployable. A non-blank deployment label is passed
     * on trimmed; an absent or blank one is passed as {@code null}.
     *
     * @param id      deployable identifier
     * @param request the deployment label; may be {@code null}
     * @return 202 Accepted with the general view
     */
    @POST
    @Path("{apiId}/deployment-request")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDeploymentRequest(
        @PathParam("apiId") String id,
        @Valid @Nullable CreateDeploymentRequest request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // An empty body gives a null request, which is accepted here because the parameter is not
        // `@NotNull`. Blank labels become null and others are trimmed, for example "  v2 " becomes
        // "v2".
        var label = request != null && request.deploymentLabel() != null && !request.deploymentLabel().isBlank()
            ? request.deploymentLabel().trim()
            : null;
        var output = deployDeployableUseCase.execute(
            new DeployDeployableUseCase.Input(id, label, executionContext, getPrincipal().getName()));
        // The status is 202 rather than 200, with the general view as the body.
        return Response.status(Response.Status.ACCEPTED).entity(DeployableGeneralResponse.from(output.general())).build();
    }

    /**
     * Delegates rollback operations to the rollback sub-resource.
     *
     * @return the rollback sub-resource
     */
    @Path("{apiId}/_rollback")
    public DeployableRollbackResource rollback() {
        // This is a sub-resource locator with no HTTP method or permission annotation of its own.
        // The returned instance comes from the resource context, so its injected fields are
        // populated, unlike an instance created with `new`.
        return resourceContext.getResource(DeployableRollbackResource.class);
    }

    /**
     * Returns the notification settings of the named deployable.
     *
     * @param id deployable identifier
     * @return the portal settings, the generic notifications and their metadata
     */
    @GET
    @Path("{apiId}/notifications")
    @Permissions({@Permission(value = RolePermission.API_NOTIFICATION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableNotificationsResponse getNotifications(@PathParam("apiId") String id) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployableNotificationsUseCase.execute(new GetDeployableNotificationsUseCase.Input(id, executionContext, getPrincipal().getName()));
        return DeployableNotificationsResponse.from(output.portal(), output.generic(), output.metadata());
    }

    /**
     * Saves the portal notification settings of the named deployable.
     *
     * @param id      deployable identifier
     * @param request the portal notification settings
     * @return the notification settings after the update
     */
    @PUT
    @Path("{apiId}/notifications")
    @Permissions({@Permission(value = RolePermission.API_NOTIFICATION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeployableNotificationsResponse updatePortalNotification(
        @PathParam("apiId") String id,
        @Valid @NotNull PortalNotificationDto request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        var output = updateDeployablePortalNotificationUseCase
            .execute(new UpdateDeployablePortalNotificationUseCase.Input(id, request, executionContext, getPrincipal().getName()));
        return DeployableNotificationsResponse.from(output.portal(), output.generic(), output.metadata());
    }

    /**
     * Creates a generic notification for the named deployable.
     *
     * @param id      deployable identifier
     * @param request the notification to create
     * @return the created notification
     */
    @POST
    @Path("{apiId}/notifications/generic")
    @Permissions({@Permission(value = RolePermission.API_NOTIFICATION, acls = RolePermissionAction.CREATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public GenericNotificationDto createGenericNotification(
        @PathParam("apiId") String id,
        @Valid @NotNull GenericNotificationDto request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // This uses the create variant of the shared input; the update endpoint below reuses the
        // same use case.
        var output = createDeployableGenericNotificationUseCase
            .execute(CreateDeployableGenericNotificationUseCase.Input.create(id, request, executionContext, getPrincipal().getName()));
        return GenericNotificationDto.from(output.notification());
    }

    /**
     * Updates a generic notification of the named deployable; the identifier in the path is
     * set on the body.
     *
     * @param id             deployable identifier
     * @param notificationId identifier of the notification
     * @param request        the notification to update
     * @return the updated notification
     */
    @PUT
    @Path("{apiId}/notifications/generic/{notificationId}")
    @Permissions({@Permission(value = RolePermission.API_NOTIFICATION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public GenericNotificationDto updateGenericNotification(
        @PathParam("apiId") String id,
        @PathParam("notificationId") String notificationId,
        @Valid @NotNull GenericNotificationDto request
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // Updates go through the create use case with the update input. The path identifier
        // replaces any id in the body, so the body cannot redirect the update to another
        // notification.
        var output = createDeployableGenericNotificationUseCase
            .execute(CreateDeployableGenericNotificationUseCase.Input.update(
                id, request.withId(notificationId), executionContext, getPrincipal().getName()));
        return GenericNotificationDto.from(output.notification());
    }

    /**
     * Deletes a generic notification of the named deployable.
     *
     * @param id             deployable identifier
     * @param notificationId identifier of the notification to delete
     * @return 204 No Content
     */
    @DELETE
    @Path("{apiId}/notifications/generic/{notificationId}")
    @Permissions({@Permission(value = RolePermission.API_NOTIFICATION, acls = RolePermissionAction.DELETE)})
    public Response deleteGenericNotification(
        @PathParam("apiId") String id,
        @PathParam("notificationId") String notificationId
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // This input takes the notification identifier first and the deployable identifier last,
        // unlike most inputs here. Swapping them still compiles, because both are strings.
        deleteDeployableGenericNotificationUseCase
            .execute(new DeleteDeployableGenericNotificationUseCase.Input(notificationId, executionContext, getPrincipal().getName(), id));
        return Response.noContent().build();
    }

    /**
     * Returns one page of the audit-log events of the named deployable.
     *
     * @param id      deployable identifier
     * @param page    page number
     * @param perPage items per page
     * @param from    optional lower bound
     * @param to      optional upper bound
     * @param events  event types to include
     * @return one page of audit-log events
     */
    @GET
    @Path("{apiId}/audit")
    @Permissions({@Permission(value = RolePermission.API_AUDIT, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public AuditPageResponse getAuditLog(
        @PathParam("apiId") String id,
        @QueryParam("page") @DefaultValue("1") int page,
        @QueryParam("perPage") @DefaultValue("10") int perPage,
        @QueryParam("from") Long from,
        @QueryParam("to") Long to,
        @QueryParam("events") List<String> events
    ) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The `from` and `to` bounds are boxed, so an absent bound stays null rather than becoming
        // 0. When `events` is absent, JAX-RS supplies an empty list.
        var query = new AuditLogQuery(page, perPage, from, to, events);
        var output = getDeployableAuditLogUseCase
            .execute(new GetDeployableAuditLogUseCase.Input(id, query, executionContext, getPrincipal().getName()));
        return AuditPageResponse.from(output.page());
    }

    /**
     * Returns the audit event types usable as filter options.
     *
     * @param id deployable identifier
     * @return the audit event types
     */
    @GET
    @Path("{apiId}/audit/events")
    @Permissions({@Permission(value = RolePermission.API_AUDIT, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public AuditEventTypesResponse getAuditEventTypes(@PathParam("apiId") String id) {
        // The result does not depend on the path id. The id serves only to resolve the permission
        // on this path.
        var output = getDeployableAuditEventTypesUseCase.execute();
        return new AuditEventTypesResponse(output.eventTypes());
    }

    /**
     * Lists the broadcast recipient options of the environment.
     *
     * @return the broadcast recipients
     */
    @GET
    @Path("{apiId}/messages/recipients")
    @Permissions({@Permission(value = RolePermission.API_MESSAGE, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public List<BroadcastRecipientOptionResponse> listBroadcastRecipients() {
        // The recipients depend only on the execution context, not on the deployable in the path.
        var executionContext = GraviteeContext.getExecutionContext();
        var output = listBroadcastRecipientsUseCase.execute(new ListBroadcastRecipientsUseCase.Input(executionContext));
        return output.recipients().stream().map(BroadcastRecipientOptionResponse::from).toList();
    }

    /**
     * Broadcasts a message about the named deployable.
     *
     * @param apiId   deployable identifier
     * @param request the broadcast content and recipients
     * @return the number of recipients
     */
    @POST
    @Path("{apiId}/messages")
    @Permissions({@Permission(value = RolePermission.API_MESSAGE, acls = RolePermissionAction.CREATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SendBroadcastResponse sendBroadcast(@PathParam("apiId") String apiId, @Valid @NotNull SendBroadcastRequest request) {
        var executionContext = GraviteeContext.getExecutionContext();
        // The response carries only the recipient count reported by the use case.
        var output = sendDeployableBroadcastUseCase.execute(new SendDeployableBroadcastUseCase.Input(apiId, request, executionContext));
        return new SendBroadcastResponse(output.recipientCount());
    }

    /**
     * Returns the promotion context of the given deployable.
     *
     * @param id   deployable identifier
     * @param kind the deployable kind: LLM, MCP or A2A
     * @return the promotion context
     * @throws jakarta.ws.rs.BadRequestException if the kind parameter is absent or unknown
     */
    @GET
    @Path("{apiId}/promotion-context")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ)})
    @Produces(MediaType.APPLICATION_JSON)
    public DeployablePromotionContextResponse getPromotionContext(
        @PathParam("apiId") String id,
        @QueryParam("kind") String kind
    ) {
        // The kind is parsed before anything else, so an invalid kind never reaches the
        // promotion-context lookup.
        var deployableKind = parseKind(kind);
        var executionContext = GraviteeContext.getExecutionContext();
        var output = getDeployablePromotionContextUseCase
            .execute(new GetDeployablePromotionContextUseCase.Input(deployableKind, id, executionContext));
        return DeployablePromotionContextResponse.from(output.context());
    }

    /**
     * Requests the promotion of the given deployable to the target environment.
     *
     * @param id      deployable identifier
     * @param kind    the deployable kind: LLM, MCP or A2A
     * @param request the promotion request
     * @return 204 No Content
     * @throws jakarta.ws.rs.BadRequestException if the kind parameter is absent or unknown
     */
    @POST
    @Path("{apiId}/_promote")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE)})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response promote(
        @PathParam("apiId") String id,
        @QueryParam("kind") String kind,
        @Valid @NotNull RequestDeployablePromotionRequest request
    ) {
        // The kind is checked before the promotion request is built, so a bad kind never triggers
        // a promotion.
        var deployableKind = parseKind(kind);
        var executionContext = GraviteeContext.getExecutionContext();
        requestDeployablePromotionUseCase.execute(new RequestDeployablePromotionUseCase.Input(
            deployableKind, id, request.targetEnvCockpitId(), executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Deletes the named deployable.
     *
     * @param id   deployable identifier
     * @param kind the deployable kind: LLM, MCP or A2A
     * @return 204 No Content
     * @throws jakarta.ws.rs.BadRequestException if the kind parameter is absent or unknown
     */
    @DELETE
    @Path("{apiId}")
    @Permissions({@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.DELETE)})
    public Response delete(@PathParam("apiId") String id, @QueryParam("kind") String kind) {
        // A bad or missing kind stops the delete before any use case runs.
        var deployableKind = parseKind(kind);
        var executionContext = GraviteeContext.getExecutionContext();
        deleteDeployableUseCase.execute(new DeleteDeployableUseCase.Input(id, deployableKind, executionContext, getPrincipal().getName()));
        return Response.noContent().build();
    }

    /**
     * Every endpoint that passes the user name calls this while building its use-case input. A
     * missing principal therefore answers 401 before the use case runs.
     */
    private Principal getPrincipal() {
        var principal = securityContext.getUserPrincipal();
        if (principal == null) {
            // The 401 is raised as a WebApplicationException, so it maps to a response rather than
            // an unhandled error.
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return principal;
    }

    /**
     * Every endpoint that needs the kind parses it before reading the execution context or calling
     * a use case. A value that does not parse answers 400 with the list of accepted kinds.
     */
    private static DeployableKind parseKind(String kind) {
        return DeployableKind
            .parse(kind)
            .orElseThrow(() -> new BadRequestException("Query parameter 'kind' is required and must be one of LLM, MCP, A2A"));
    }
}
