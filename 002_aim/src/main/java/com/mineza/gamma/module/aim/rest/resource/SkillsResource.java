/*
 * REST endpoints for skills in the caller's current environment. Each method reads the environment
 * from GraviteeContext, builds an Input for one use case, and maps the returned Skill through
 * toResponse. Create is the only path that handles raw bytes. It rejects a missing file part, then
 * streams the part through read under a size cap from maxPackageSizeBytes, and only then calls the
 * import use case. InvalidSkillPackageException from import or update becomes a BadRequest;
 * failures from the other use cases pass through unchanged. The instance holds only final
 * collaborators set once by the constructor.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.def.SkillDefinition;
import com.mineza.gamma.module.aim.core.source.model.ManualSourceDef;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.PayloadTooLarge;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.SkillRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.SkillResponse;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.skill.exception.InvalidSkillPackageException;
import com.mineza.gamma.module.aim.core.skill.model.ImportSkillPackageCommand;
import com.mineza.gamma.module.aim.core.skill.model.Skill;
import com.mineza.gamma.module.aim.core.skill.model.UpdateSkillCommand;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;
import com.mineza.gamma.module.aim.core.skill.use_case.DeleteSkillUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.GetSkillUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.ImportSkillPackageUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.ListSkillsUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.UpdateSkillUseCase;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.core.env.Environment;

/**
 * Environment-scoped CRUD for skills. Create uses the manual provider
 * ({@link ImportSkillPackageUseCase} via a {@code multipart/form-data} zip upload, returning the JSON
 * representation); reads, updates and deletes operate by id on the skill ({@link GetSkillUseCase},
 * {@link ListSkillsUseCase}, {@link UpdateSkillUseCase}, {@link DeleteSkillUseCase}).
 *
 * <p>The current environment is read from the context.
 */
@Produces(MediaType.APPLICATION_JSON)
public class SkillsResource {

    /** Property overriding the maximum uploaded skill package size, in bytes. */
    static final String MAX_PACKAGE_SIZE_PROPERTY = "modules.aim.catalog.skill.max-package-size-bytes";

    /** Default maximum uploaded skill package size (10 MiB). */
    static final long DEFAULT_MAX_PACKAGE_SIZE_BYTES = 10L * 1024 * 1024;

    /**
     * Spring property source, used only by maxPackageSizeBytes; it is queried on every create call
     * rather than once at construction.
     */
    private final Environment environment;

    private final ImportSkillPackageUseCase importSkillPackageUseCase;

    private final GetSkillUseCase getSkillUseCase;

    private final ListSkillsUseCase listSkillsUseCase;

    private final UpdateSkillUseCase updateSkillUseCase;

    private final DeleteSkillUseCase deleteSkillUseCase;

    /**
     * Constructor injection of the property source and the five use cases; nothing else is
     * initialised.
     */
    @Inject
    public SkillsResource(
        final Environment environment,
        final ImportSkillPackageUseCase importSkillPackageUseCase,
        final GetSkillUseCase getSkillUseCase,
        final ListSkillsUseCase listSkillsUseCase,
        final UpdateSkillUseCase updateSkillUseCase,
        final DeleteSkillUseCase deleteSkillUseCase
    ) {
        this.environment = environment;
        this.importSkillPackageUseCase = importSkillPackageUseCase;
        this.getSkillUseCase = getSkillUseCase;
        this.listSkillsUseCase = listSkillsUseCase;
        this.updateSkillUseCase = updateSkillUseCase;
        this.deleteSkillUseCase = deleteSkillUseCase;
    }

    /** List skills in the caller's environment, optionally filtered by a query. */
    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public PageResponse<SkillResponse> list(@QueryParam("q") final String query, @BeanParam final PaginationParam pagination) {
        // The query string is forwarded unchanged and is null when the q parameter is absent.
        final String envId = GraviteeContext.getCurrentEnvironment();
        final SkillRepository.SkillPage page = listSkillsUseCase
            .execute(new ListSkillsUseCase.Input(envId, query, pagination.getPage(), pagination.getPerPage()))
            .page();
        // Paging info echoes the requested page and perPage; only the total count comes from the
        // repository page.
        return new PageResponse<>(
            page.content().stream().map(SkillsResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Create a skill from an uploaded zip: validate that the part exists, read it under the size
     * cap, import it as a manual source, and answer 201 with the mapped skill and no Location
     * header.
     */
    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.CREATE) })
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response create(@FormDataParam("file") final InputStream fileStream, @FormDataParam("file") final FormDataContentDisposition meta) {
        // A request without a `file` part fails here, before the environment is looked up or any
        // bytes are read.
        if (fileStream == null) {
            throw BadRequest.of("skill.package.required", "a skill package zip must be uploaded as the `file` part");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // read closes the stream and may itself throw a too-large or unreadable error, so the
        // import use case only ever sees a complete, bounded byte array.
        final byte[] zipBytes = read(fileStream, maxPackageSizeBytes());
        // Without a content-disposition the filename is passed as null rather than guessed.
        final String filename = meta != null ? meta.getFileName() : null;
        try {
            // The package is always tagged with the manual source id and the kind "manual", and it
            // carries the current organization as well as the environment.
            final Skill created = importSkillPackageUseCase
                .execute(
                    new ImportSkillPackageUseCase.Input(
                        new ImportSkillPackageCommand(zipBytes, filename, ManualSourceDef.ID.toString(), "manual"),
                        GraviteeContext.getCurrentOrganization(),
                        envId
                    )
                )
                .skill();
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (final InvalidSkillPackageException e) {
            // Package validation failures keep the use case's message but become a 400-style error
            // with code skill.package.invalid; other exceptions are not caught.
            throw BadRequest.of("skill.package.invalid", e.getMessage());
        }
    }

    /** Fetch a skill by id from the caller's environment. */
    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public SkillResponse get(@PathParam("id") final UUID id) {
        // The UUID path parameter is converted by the framework before this runs and is handed to
        // the use case as its string form.
        final Skill skill = getSkillUseCase.execute(new GetSkillUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString())).skill();
        return toResponse(skill);
    }

    /**
     * Replace a skill's editable fields: only name, description, tags and metadata from the body
     * are forwarded; version, content and package reference are not part of the command.
     */
    @PUT
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    public SkillResponse update(@PathParam("id") final UUID id, final SkillRequest input) {
        // An absent JSON body is reported with the same code as a validation failure from the use
        // case.
        if (input == null) {
            throw BadRequest.of("skill.input.invalid", "name is required");
        }
        try {
            final Skill updated = updateSkillUseCase
                .execute(
                    new UpdateSkillUseCase.Input(
                        GraviteeContext.getCurrentEnvironment(),
                        id.toString(),
                        new UpdateSkillCommand(input.name(), input.description(), input.tags(), input.metadata())
                    )
                )
                .skill();
            return toResponse(updated);
        } catch (final InvalidSkillPackageException e) {
            throw BadRequest.of("skill.input.invalid", e.getMessage());
        }
    }

    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.DELETE) })
    public Response delete(@PathParam("id") final UUID id) {
        deleteSkillUseCase.execute(new DeleteSkillUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString()));
        return Response.noContent().build();
    }

    /**
     * Splits the domain Skill into response metadata and a nested SkillDefinition. The id must
     * parse as a UUID or UUID.fromString throws IllegalArgumentException. sourceId and parentId
     * may be null and then stay null. The public identifier comes from CatalogEntityId.qualify
     * with the "skill" prefix and the slug.
     */
    private static SkillResponse toResponse(final Skill skill) {
        final SkillDefinition definition = new SkillDefinition(
            skill.name(),
            skill.description(),
            skill.version(),
            skill.tags(),
            skill.content(),
            skill.packageRef()
        );
        return new SkillResponse(
            UUID.fromString(skill.id()),
            CatalogEntityId.qualify("skill", skill.slug()),
            skill.slug(),
            skill.sourceId() != null ? UUID.fromString(skill.sourceId()) : null,
            skill.sourceKind(),
            skill.parentId() != null ? UUID.fromString(skill.parentId()) : null,
            skill.environmentId(),
            skill.organizationId(),
            skill.creationDate(),
            skill.updateDate(),
            skill.metadata(),
            definition
        );
    }

    /**
     * The property is read as a Long and falls back to 10 * 1024 * 1024 = 10485760 bytes when
     * unset.
     */
    private long maxPackageSizeBytes() {
        return environment.getProperty(MAX_PACKAGE_SIZE_PROPERTY, Long.class, DEFAULT_MAX_PACKAGE_SIZE_BYTES);
    }

    /** Reads up to {@code max} bytes from the upload, rejecting anything larger. */
    private static byte[] read(final InputStream in, final long max) {
        // try-with-resources closes the upload stream on every path, including the too-large throw
        // below.
        try (in) {
            // Asking for one byte more than the limit tells "exactly max" apart from "larger"
            // without draining the stream. With max = 10485760 it requests 10485761 bytes; a
            // 10485760-byte zip passes, and anything that yields the extra byte is rejected. The
            // Integer.MAX_VALUE clamp keeps toIntExact from throwing for very large limits.
            final byte[] bytes = in.readNBytes(Math.toIntExact(Math.min(max + 1, Integer.MAX_VALUE)));
            if (bytes.length > max) {
                throw PayloadTooLarge.of("skill.package.too-large", "the uploaded skill package exceeds the maximum allowed size of " + max + " bytes");
            }
            return bytes;
        } catch (final IOException e) {
            // An I/O failure while reading becomes a bad request that includes the underlying
            // message.
            throw BadRequest.of("skill.package.unreadable", "failed to read the uploaded skill package: " + e.getMessage());
        }
    }
}
