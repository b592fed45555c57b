/*
 * Exposes the unified catalog item collection: a paged listing with filters, lookup by id and
 * deletion, all scoped to the current environment from GraviteeContext. Reads go through
 * CatalogItemRepository. Deletion first loads the item, then dispatches on its concrete type, so
 * that MCP servers, tools, prompts and resources go through their delete use cases and every other
 * kind is removed from the repository directly. In-use exceptions from those use cases are turned
 * into Conflict errors that describe the referencing studios.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.error.StudiosInUseDetails;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.response.CatalogItemResponse;
import com.mineza.gamma.module.aim.core.mcp_prompt.exception.McpPromptInUseException;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.DeleteMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.exception.McpResourceInUseException;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.DeleteMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerInUseException;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DeleteMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolInUseException;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.DeleteMcpToolUseCase;
import com.mineza.gamma.module.aim.rest.resource.McpToolsResource;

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
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ItemsResource {

    /**
     * All collaborators arrive through the injected constructor and are final, so a resource
     * instance never swaps repository or use cases.
     */
    private final CatalogItemRepository itemRepository;
    private final DeleteMcpServerUseCase deleteMcpServerUseCase;
    private final DeleteMcpToolUseCase deleteMcpToolUseCase;
    private final DeleteMcpPromptUseCase deleteMcpPromptUseCase;
    private final DeleteMcpResourceUseCase deleteMcpResourceUseCase;

    @Inject
    public ItemsResource(
        CatalogItemRepository itemRepository,
        DeleteMcpServerUseCase deleteMcpServerUseCase,
        DeleteMcpToolUseCase deleteMcpToolUseCase,
        DeleteMcpPromptUseCase deleteMcpPromptUseCase,
        DeleteMcpResourceUseCase deleteMcpResourceUseCase
    ) {
        this.itemRepository = itemRepository;
        this.deleteMcpServerUseCase = deleteMcpServerUseCase;
        this.deleteMcpToolUseCase = deleteMcpToolUseCase;
        this.deleteMcpPromptUseCase = deleteMcpPromptUseCase;
        this.deleteMcpResourceUseCase = deleteMcpResourceUseCase;
    }

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public PageResponse<CatalogItemResponse> list(
        @QueryParam("q") String query,
        @QueryParam("kind") String kind,
        @QueryParam("sourceId") UUID sourceId,
        @QueryParam("sourceKind") String sourceKind,
        @BeanParam PaginationParam pagination
    ) {
        var envId = GraviteeContext.getCurrentEnvironment();
        // The filters are forwarded unchanged, including nulls for query params that were not
        // sent. The repository alone decides how each filter applies, and the page and perPage
        // values come from the PaginationParam bean params.
        Page<CatalogItem> page = itemRepository.findItems(
            envId,
            query,
            kind,
            sourceId,
            sourceKind,
            pagination.getPage(),
            pagination.getPerPage()
        );
        // PageResponse.of receives both the repository page and the request's pagination so it can
        // build the page metadata, while fromCore maps each item.
        return PageResponse.of(page, pagination, CatalogItemResponse::fromCore);
    }

    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public CatalogItemResponse get(@PathParam("id") UUID id) {
        var envId = GraviteeContext.getCurrentEnvironment();
        // The lookup is keyed by environment as well as id, so an item belonging to another
        // environment yields the same NotFoundException as an id that does not exist.
        CatalogItem item = itemRepository
            .findById(envId, id)
            .orElseThrow(NotFoundException::new);
        return CatalogItemResponse.fromCore(item);
    }

    // MCP items are deleted through their own use case so that their
    // in-use checks apply; other item kinds are deleted directly.
    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE }) })
    public Response delete(@PathParam("id") UUID id) {
        var envId = GraviteeContext.getCurrentEnvironment();
        // Loading before deleting gives unknown ids a not-found error and supplies the concrete
        // type that the branches below dispatch on.
        CatalogItem existing = itemRepository
            .findById(envId, id)
            .orElseThrow(NotFoundException::new);
        // The MCP use cases take the id as a String, whereas the direct repository delete below
        // uses the UUID from existing.id().
        var itemId = existing.id().toString();
        try {
            // Any kind not matched by these four checks falls through to the plain repository
            // delete, so a kind with its own in-use rules needs its own branch here for those
            // rules to apply.
            if (existing instanceof McpServer) {
                deleteMcpServerUseCase.execute(new DeleteMcpServerUseCase.Input(envId, itemId));
            } else if (existing instanceof McpTool) {
                deleteMcpToolUseCase.execute(new DeleteMcpToolUseCase.Input(envId, itemId));
            } else if (existing instanceof McpPrompt) {
                deleteMcpPromptUseCase.execute(new DeleteMcpPromptUseCase.Input(envId, itemId));
            } else if (existing instanceof McpResource) {
                deleteMcpResourceUseCase.execute(new DeleteMcpResourceUseCase.Input(envId, itemId));
            } else {
                itemRepository.deleteById(existing.id());
            }
        } catch (McpToolInUseException e) {
            // A tool-in-use error is converted by McpToolsResource.inUse rather than inline,
            // unlike the other three kinds.
            throw McpToolsResource.inUse(e);
        } catch (McpServerInUseException e) {
            // Server, prompt and resource in-use errors become a Conflict carrying the exception's
            // code, its message, and StudiosInUseDetails built from its references.
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        } catch (McpPromptInUseException e) {
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        } catch (McpResourceInUseException e) {
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        }
        // No Content is returned only when the branch above completed without throwing.
        return Response.noContent().build();
    }
}
