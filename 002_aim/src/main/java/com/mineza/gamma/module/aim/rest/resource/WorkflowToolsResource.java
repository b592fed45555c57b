/*
 * JSON REST endpoints for workflow tools in the caller's current environment. They cover listing,
 * CRUD, validation of a draft Arazzo document, and publishing. Every endpoint builds one use case
 * Input from the request and the GraviteeContext environment, runs it, and turns the output into
 * DTOs through WorkflowDtoMapper. Validate and publish also pass the current organization and the
 * requesting user, taken from the injected SecurityContext. Bodies marked @Valid are
 * bean-validated before the method body runs. The only state is the final use case references, one
 * per endpoint.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.core.workflow.domain_service.LinearArazzoValidator;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.core.workflow.use_case.CreateWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.DeleteWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.GetWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ListWorkflowToolsUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.PublishWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.UpdateWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ValidateWorkflowArazzoUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.CreateWorkflowToolRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.PublishWorkflowToolResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.UpdateWorkflowToolRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.ValidateWorkflowArazzoRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.ValidateWorkflowArazzoResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowToolResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowValidationIssueResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.WorkflowDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.net.URI;
import java.util.UUID;

/**
 * The class-level media types apply to every endpoint, including the body-less GET, DELETE and
 * publish calls.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorkflowToolsResource {

    private final CreateWorkflowToolUseCase createWorkflowToolUseCase;
    private final ListWorkflowToolsUseCase listWorkflowToolsUseCase;
    private final GetWorkflowToolUseCase getWorkflowToolUseCase;
    private final UpdateWorkflowToolUseCase updateWorkflowToolUseCase;
    private final DeleteWorkflowToolUseCase deleteWorkflowToolUseCase;
    private final ValidateWorkflowArazzoUseCase validateWorkflowArazzoUseCase;
    private final PublishWorkflowToolUseCase publishWorkflowToolUseCase;

    /**
     * Constructor injection of one use case per endpoint.
     */
    @Inject
    public WorkflowToolsResource(
        final CreateWorkflowToolUseCase createWorkflowToolUseCase,
        final ListWorkflowToolsUseCase listWorkflowToolsUseCase,
        final GetWorkflowToolUseCase getWorkflowToolUseCase,
        final UpdateWorkflowToolUseCase updateWorkflowToolUseCase,
        final DeleteWorkflowToolUseCase deleteWorkflowToolUseCase,
        final ValidateWorkflowArazzoUseCase validateWorkflowArazzoUseCase,
        final PublishWorkflowToolUseCase publishWorkflowToolUseCase
    ) {
        this.createWorkflowToolUseCase = createWorkflowToolUseCase;
        this.listWorkflowToolsUseCase = listWorkflowToolsUseCase;
        this.getWorkflowToolUseCase = getWorkflowToolUseCase;
        this.updateWorkflowToolUseCase = updateWorkflowToolUseCase;
        this.deleteWorkflowToolUseCase = deleteWorkflowToolUseCase;
        this.validateWorkflowArazzoUseCase = validateWorkflowArazzoUseCase;
        this.publishWorkflowToolUseCase = publishWorkflowToolUseCase;
    }

    /**
     * Pagination only, with no text filter. The returned page info repeats the requested page and
     * perPage alongside the repository's total count.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public PageResponse<WorkflowToolResponse> list(@BeanParam final PaginationParam pagination) {
        final WorkflowToolRepository.Page page = listWorkflowToolsUseCase
            .execute(
                new ListWorkflowToolsUseCase.Input(GraviteeContext.getCurrentEnvironment(), pagination.getPage(), pagination.getPerPage())
            )
            .page();
        return new PageResponse<>(
            page.content().stream().map(WorkflowDtoMapper::toWorkflowToolResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Create a tool from the validated request and answer 201. The Location URI is built from the
     * mapped DTO's id, and JAX-RS resolves the relative path against the application base URI.
     */
    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.CREATE) })
    public Response create(@Valid final CreateWorkflowToolRequest request) {
        // A missing sourceAuth list stays null rather than becoming an empty list; otherwise each
        // entry is mapped one-to-one in order.
        final var output = createWorkflowToolUseCase.execute(
            new CreateWorkflowToolUseCase.Input(
                GraviteeContext.getCurrentEnvironment(),
                request.name(),
                request.description(),
                request.entityId(),
                request.draftArazzo(),
                request.graphState(),
                request.sourceAuth() != null
                    ? request.sourceAuth().stream().map(WorkflowDtoMapper::toSourceAuth).toList()
                    : null
            )
        );
        final WorkflowToolResponse dto = WorkflowDtoMapper.toWorkflowToolResponse(output.tool());
        return Response.created(URI.create("/workflow-tools/" + dto.id())).entity(dto).build();
    }

    /**
     * The UUID path id is passed through as a UUID, not a string, and the tool is returned with
     * status 200.
     */
    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public Response get(@PathParam("id") final UUID id) {
        final var output = getWorkflowToolUseCase.execute(
            new GetWorkflowToolUseCase.Input(GraviteeContext.getCurrentEnvironment(), id)
        );
        return Response.ok(WorkflowDtoMapper.toWorkflowToolResponse(output.tool())).build();
    }

    /**
     * Same input shape as create, plus the target id and the requested status; sourceAuth keeps
     * the same null-versus-mapped handling.
     */
    @PUT
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE) })
    public Response update(@PathParam("id") final UUID id, @Valid final UpdateWorkflowToolRequest request) {
        final var output = updateWorkflowToolUseCase.execute(
            new UpdateWorkflowToolUseCase.Input(
                GraviteeContext.getCurrentEnvironment(),
                id,
                request.name(),
                request.description(),
                request.entityId(),
                request.draftArazzo(),
                request.graphState(),
                request.sourceAuth() != null
                    ? request.sourceAuth().stream().map(WorkflowDtoMapper::toSourceAuth).toList()
                    : null,
                request.status()
            )
        );
        return Response.ok(WorkflowDtoMapper.toWorkflowToolResponse(output.tool())).build();
    }

    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.DELETE) })
    public Response delete(@PathParam("id") final UUID id) {
        // Answers 204 with no body once the use case returns.
        deleteWorkflowToolUseCase.execute(new DeleteWorkflowToolUseCase.Input(GraviteeContext.getCurrentEnvironment(), id));
        return Response.noContent().build();
    }

    /**
     * Check a draft Arazzo without referring to a stored tool. This endpoint needs only READ
     * permission, and the use case receives the organization, the environment and the caller
     * resolved by RequestUser.of.
     */
    @POST
    @Path("/validate")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public ValidateWorkflowArazzoResponse validate(
        @Valid final ValidateWorkflowArazzoRequest request,
        @Context final SecurityContext securityContext
    ) {
        final LinearArazzoValidator.ValidationResult result = validateWorkflowArazzoUseCase.execute(
            new ValidateWorkflowArazzoUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                RequestUser.of(securityContext),
                request.draftArazzo()
            )
        ).result();
        // The valid flag is copied as-is and each issue becomes a path/message pair, keeping the
        // validator's order.
        return new ValidateWorkflowArazzoResponse(
            result.valid(),
            result
                .issues()
                .stream()
                .map(issue -> new WorkflowValidationIssueResponse(issue.path(), issue.message()))
                .toList()
        );
    }

    /**
     * Publish a stored tool. This needs UPDATE permission and takes no body; the whole use case
     * output, not just the tool, goes to the mapper.
     */
    @POST
    @Path("/{id}/publish")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE) })
    public PublishWorkflowToolResponse publish(@PathParam("id") final UUID id, @Context final SecurityContext securityContext) {
        final var output = publishWorkflowToolUseCase.execute(
            new PublishWorkflowToolUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                id,
                RequestUser.of(securityContext)
            )
        );
        return WorkflowDtoMapper.toPublishWorkflowToolResponse(output);
    }
}
