/*
 * Serves the knowledge part of the AI catalog over JAX-RS: list, create, read, update, delete,
 * plus a remote fetch. Every handler reads the current environment from GraviteeContext, wraps the
 * request data in the Input record of exactly one use case, and turns the returned Knowledge into
 * a KnowledgeResponse through toResponse. Domain exceptions from create, update and fetch become
 * BadRequest or Conflict; anything else propagates unchanged. Access is checked per method against
 * ENVIRONMENT_AI_CATALOG, with READ, CREATE, UPDATE or DELETE depending on the endpoint.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.def.KnowledgeDefinition;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.KnowledgeRequest;
import com.mineza.gamma.module.aim.catalog.rest.request.RemoteKnowledgeFetchRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.KnowledgeResponse;
import com.mineza.gamma.module.aim.catalog.rest.response.RemoteKnowledgeFetchResponse;
import com.mineza.gamma.module.aim.core.knowledge.exception.InvalidKnowledgeException;
import com.mineza.gamma.module.aim.core.knowledge.exception.KnowledgeAlreadyExistsException;
import com.mineza.gamma.module.aim.core.knowledge.exception.RemoteKnowledgeFetchException;
import com.mineza.gamma.module.aim.core.knowledge.model.CreateKnowledgeCommand;
import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;
import com.mineza.gamma.module.aim.core.knowledge.model.UpdateKnowledgeCommand;
import com.mineza.gamma.module.aim.core.knowledge.use_case.CreateKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.DeleteKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.FetchRemoteKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.GetKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.ListKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.UpdateKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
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
import jakarta.ws.rs.core.Response;

import java.util.UUID;

/**
 * REST resource for Knowledge management.
 */
@Produces("application/json")
@Consumes("application/json")
public class KnowledgeResource {

    /**
     * One injected use case per endpoint; all are final and set only by the constructor, so the
     * resource keeps no mutable state between requests.
     */
    private final CreateKnowledgeUseCase createKnowledgeUseCase;
    private final GetKnowledgeUseCase getKnowledgeUseCase;
    private final ListKnowledgeUseCase listKnowledgeUseCase;
    private final UpdateKnowledgeUseCase updateKnowledgeUseCase;
    private final DeleteKnowledgeUseCase deleteKnowledgeUseCase;
    private final FetchRemoteKnowledgeUseCase fetchRemoteKnowledgeUseCase;

    @Inject
    public KnowledgeResource(
        CreateKnowledgeUseCase createKnowledgeUseCase,
        GetKnowledgeUseCase getKnowledgeUseCase,
        ListKnowledgeUseCase listKnowledgeUseCase,
        UpdateKnowledgeUseCase updateKnowledgeUseCase,
        DeleteKnowledgeUseCase deleteKnowledgeUseCase,
        FetchRemoteKnowledgeUseCase fetchRemoteKnowledgeUseCase
    ) {
        this.createKnowledgeUseCase = createKnowledgeUseCase;
        this.getKnowledgeUseCase = getKnowledgeUseCase;
        this.listKnowledgeUseCase = listKnowledgeUseCase;
        this.updateKnowledgeUseCase = updateKnowledgeUseCase;
        this.deleteKnowledgeUseCase = deleteKnowledgeUseCase;
        this.fetchRemoteKnowledgeUseCase = fetchRemoteKnowledgeUseCase;
    }

    @GET
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ)
    )
    public PageResponse<KnowledgeResponse> list(
        @QueryParam("q") String query,
        @QueryParam("type") String type,
        @BeanParam PaginationParam pagination
    ) {
        // The q and type query parameters go to the use case unchanged and are null when absent;
        // filtering and paging happen entirely in the use case.
        var envId = GraviteeContext.getCurrentEnvironment();
        var page = listKnowledgeUseCase.execute(new ListKnowledgeUseCase.Input(
            envId, query, type, pagination.getPage(), pagination.getPerPage()
        )).page();
        // The pagination info repeats the requested page and perPage, taking only the total from
        // the result; for example, page 2 with perPage 10 and 25 matches gives PaginationInfo(2,
        // 10, 25).
        return new PageResponse<>(
            page.content().stream().map(KnowledgeResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    @POST
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.CREATE)
    )
    public Response create(KnowledgeRequest input) {
        // Only the body and its definition are checked here, whatever the message says; a null
        // sourceId is passed on as null and a null entityId or metadata is passed on unchanged.
        if (input == null || input.definition() == null) {
            throw BadRequest.of("knowledge.input.invalid", "sourceId and definition are required");
        }
        var envId = GraviteeContext.getCurrentEnvironment();
        var def = input.definition();
        try {
            // The sourceId UUID is turned into a string for the command, and the organization is
            // taken from the context only on create, not on update.
            var created = createKnowledgeUseCase.execute(new CreateKnowledgeUseCase.Input(
                new CreateKnowledgeCommand(
                    input.entityId(),
                    input.sourceId() != null ? input.sourceId().toString() : null,
                    input.metadata(),
                    def.name(), def.description(), def.type(), def.uri(), def.content()
                ),
                GraviteeContext.getCurrentOrganization(),
                envId
            )).knowledge();
            // Success answers 201 Created with the mapped entity in the body.
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (KnowledgeAlreadyExistsException e) {
            // A duplicate becomes 409 and invalid data becomes 400; both keep the domain code and
            // message, so clients see the same code the use case raised.
            throw Conflict.of(e.code(), e.getMessage());
        } catch (InvalidKnowledgeException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @POST
    @Path("/_fetchRemote")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ)
    )
    public RemoteKnowledgeFetchResponse fetchRemote(RemoteKnowledgeFetchRequest input) {
        // isBlank also rejects whitespace-only URIs such as "   ", so the use case always receives
        // a non-blank string.
        if (input == null || input.uri() == null || input.uri().isBlank()) {
            throw BadRequest.of("remote.uri.required", "Remote URI is required");
        }
        try {
            // The fetched name, description, uri, contentType, content and sizeBytes are copied
            // field by field into the response, in that order.
            var fetch = fetchRemoteKnowledgeUseCase.execute(new FetchRemoteKnowledgeUseCase.Input(input.uri())).fetch();
            return new RemoteKnowledgeFetchResponse(
                fetch.name(), fetch.description(), fetch.uri(), fetch.contentType(), fetch.content(), fetch.sizeBytes()
            );
        } catch (RemoteKnowledgeFetchException e) {
            // A failed remote fetch is reported as 400 with the exception's own code, not as a
            // server error.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @GET
    @Path("/{id}")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ)
    )
    public KnowledgeResponse get(@PathParam("id") UUID id) {
        // Because id is declared as UUID, a malformed path segment fails JAX-RS parameter
        // conversion before this method runs; this handler translates no exceptions itself.
        var knowledge = getKnowledgeUseCase.execute(new GetKnowledgeUseCase.Input(
            GraviteeContext.getCurrentEnvironment(), id.toString()
        )).knowledge();
        return toResponse(knowledge);
    }

    @PUT
    @Path("/{id}")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE)
    )
    public KnowledgeResponse update(@PathParam("id") UUID id, KnowledgeRequest input) {
        // Same body check as create; unlike create, only InvalidKnowledgeException is translated
        // here, so any other use-case exception propagates as is.
        if (input == null || input.definition() == null) {
            throw BadRequest.of("knowledge.input.invalid", "sourceId and definition are required");
        }
        var envId = GraviteeContext.getCurrentEnvironment();
        var def = input.definition();
        try {
            var updated = updateKnowledgeUseCase.execute(new UpdateKnowledgeUseCase.Input(
                envId,
                id.toString(),
                new UpdateKnowledgeCommand(
                    input.entityId(),
                    input.sourceId() != null ? input.sourceId().toString() : null,
                    input.metadata(),
                    def.name(), def.description(), def.type(), def.uri(), def.content()
                )
            )).knowledge();
            return toResponse(updated);
        } catch (InvalidKnowledgeException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @DELETE
    @Path("/{id}")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.DELETE)
    )
    public Response delete(@PathParam("id") UUID id) {
        // The use case result is ignored; success is always answered with 204 and no body.
        deleteKnowledgeUseCase.execute(new DeleteKnowledgeUseCase.Input(
            GraviteeContext.getCurrentEnvironment(), id.toString()
        ));
        return Response.noContent().build();
    }

    /**
     * The domain model keeps ids as strings, so id, sourceId and parentId are parsed back into
     * UUIDs; UUID.fromString throws IllegalArgumentException on a non-UUID value, while a null
     * sourceId or parentId stays null. The slug appears twice: raw, and qualified with the
     * "knowledge" kind through CatalogEntityId.qualify.
     */
    private static KnowledgeResponse toResponse(Knowledge k) {
        var definition = new KnowledgeDefinition(k.name(), k.description(), k.type(), k.uri(), k.content());
        return new KnowledgeResponse(
            UUID.fromString(k.id()),
            CatalogEntityId.qualify("knowledge", k.slug()),
            k.slug(),
            k.sourceId() != null ? UUID.fromString(k.sourceId()) : null,
            k.sourceKind(),
            k.parentId() != null ? UUID.fromString(k.parentId()) : null,
            k.environmentId(), k.organizationId(),
            k.creationDate(), k.updateDate(), k.metadata(),
            definition
        );
    }
}
