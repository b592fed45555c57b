/*
 * Serves the JSON REST endpoints for Kafka explorer connections: list, create, test, fetch, update
 * and delete, plus a security schema lookup, a caller-permissions view and a members sub-resource.
 * Connection endpoints take the environment from GraviteeContext, wrap their arguments in a
 * use-case Input, and turn the result into DTOs through KafkaExplorerConnectionDtoMapper. Domain
 * exceptions are caught and turned into KafkaExplorerError bodies by the two mapError overloads.
 * Creating a connection also records the caller as primary owner through the membership service,
 * and deletes the connection again if that step fails. Caller identity, admin status and
 * accessible connection ids come from CallerContext, read off the request's injected
 * SecurityContext.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.resource;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.CreateKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DeleteKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.GetKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.ListKafkaExplorerConnectionsUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.TestKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.UpdateKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.CreateConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.KafkaExplorerError;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TestConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TestConnectionResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.UpdateConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.mapper.KafkaExplorerConnectionDtoMapper;

import io.gravitee.apim.core.member.model.MembershipReferenceType;
import io.gravitee.apim.core.membership.domain_service.MembershipDomainService;
import io.gravitee.apim.core.membership.query_service.MembershipQueryService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.model.permissions.ExplorerPermission;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.model.permissions.SystemRole;
import io.gravitee.rest.api.rest.annotation.GraviteeLicenseFeature;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Every response is declared JSON, including the schema endpoint, which returns the schema file's
 * text unchanged as its entity.
 */
@Produces(MediaType.APPLICATION_JSON)
public class KafkaExplorerConnectionsResource {

    private static final Logger log = NodeLoggerFactory.getLogger(KafkaExplorerConnectionsResource.class);

    private static final String LICENSE_FEATURE = "apim-native-kafka-explorer";

    /**
     * Maps each accepted schema target to a classpath file. CLUSTER and DIRECT_BROKER point at the
     * same file, so they share one cache entry. The key set also makes up the "must be one of"
     * message, and Map.of gives no fixed order for it.
     */
    private static final Map<String, String> SCHEMA_PATHS = Map.of(
        "CLUSTER",
        "/kafka-explorer/connection-security-schema-form-cluster.json",
        "KAFKA_SERVICE",
        "/kafka-explorer/connection-security-schema-form-kafka-service.json",
        "DIRECT_BROKER",
        "/kafka-explorer/connection-security-schema-form-cluster.json"
    );
    /**
     * Keyed by resource path, not by target. Being static and concurrent, it is shared by every
     * request and instance, so each file is read once after its first successful load. A failed
     * read leaves no entry, so the next request tries again.
     */
    private static final Map<String, String> SCHEMA_CACHE = new ConcurrentHashMap<>();

    private final CreateKafkaExplorerConnectionUseCase createUseCase;
    private final GetKafkaExplorerConnectionUseCase getUseCase;
    private final ListKafkaExplorerConnectionsUseCase listUseCase;
    private final UpdateKafkaExplorerConnectionUseCase updateUseCase;
    private final DeleteKafkaExplorerConnectionUseCase deleteUseCase;
    private final TestKafkaExplorerConnectionUseCase testUseCase;
    private final MembershipDomainService membershipDomainService;
    private final MembershipQueryService membershipQueryService;

    /**
     * Injected per request; used for the principal check in getConnectionPermissions and passed to
     * CallerContext for admin status, user id and accessible ids.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Used only to get an injected instance of the members sub-resource.
     */
    @Context
    private ResourceContext resourceContext;

    @Inject
    public KafkaExplorerConnectionsResource(
        CreateKafkaExplorerConnectionUseCase createUseCase,
        GetKafkaExplorerConnectionUseCase getUseCase,
        ListKafkaExplorerConnectionsUseCase listUseCase,
        UpdateKafkaExplorerConnectionUseCase updateUseCase,
        DeleteKafkaExplorerConnectionUseCase deleteUseCase,
        TestKafkaExplorerConnectionUseCase testUseCase,
        MembershipDomainService membershipDomainService,
        MembershipQueryService membershipQueryService
    ) {
        this.createUseCase = createUseCase;
        this.getUseCase = getUseCase;
        this.listUseCase = listUseCase;
        this.updateUseCase = updateUseCase;
        this.deleteUseCase = deleteUseCase;
        this.testUseCase = testUseCase;
        this.membershipDomainService = membershipDomainService;
        this.membershipQueryService = membershipQueryService;
    }

    /**
     * Clients send 1-based pages and the use case takes a 0-based index. For example,
     * page=3&perPage=25 reaches the use case as index 2 with size 25, while the mapper gets the
     * original 3 and 25 to build the paging data. Admin status and the caller's accessible
     * connection ids are passed along so the use case can narrow results for non-admins.
     */
    @GET
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ) })
    @SuppressWarnings("java:S107")
    public Response listConnections(
        @QueryParam("page") @DefaultValue("1") int page,
        @QueryParam("perPage") @DefaultValue("25") int perPage,
        @QueryParam("q") String query,
        @QueryParam("type") List<String> types,
        @QueryParam("sortBy") @DefaultValue("name") String sortBy,
        @QueryParam("sortOrder") @DefaultValue("asc") String sortOrder
    ) {
        if (page < 1) {
            return badRequest("page must be >= 1");
        }
        // Caps page size at 100. Because Response-returning checks run before any use-case call, a
        // bad value costs no backend work.
        if (perPage < 1 || perPage > 100) {
            return badRequest("perPage must be between 1 and 100");
        }
        // Null means no type filter. It is set only when at least one type parameter is present.
        Set<String> typeFilter = null;
        if (types != null && !types.isEmpty()) {
            Set<String> allowed = Set.of("CLUSTER", "KAFKA_SERVICE", "DIRECT_BROKER");
            // A single unknown value rejects the whole request; for example, type=CLUSTER&type=FOO
            // returns 400. Duplicates such as type=CLUSTER&type=CLUSTER are accepted and collapse
            // in Set.copyOf.
            if (!allowed.containsAll(types)) {
                return badRequest("type must be one of " + allowed);
            }
            typeFilter = Set.copyOf(types);
        }
        try {
            // accessibleConnectionIds() is evaluated for admins too, since the Input is built with
            // all arguments whatever isAdmin() returns.
            var result = listUseCase.execute(
                new ListKafkaExplorerConnectionsUseCase.Input(
                    environmentId(),
                    query,
                    typeFilter,
                    page - 1,
                    perPage,
                    sortBy,
                    sortOrder,
                    isAdmin(),
                    accessibleConnectionIds()
                )
            );
            return Response.ok(KafkaExplorerConnectionDtoMapper.map(result.connectionsPage(), page, perPage)).build();
        } catch (KafkaExplorerConnectionException e) {
            return mapError(e);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.CREATE) })
    public Response createConnection(CreateConnectionRequest request) {
        if (request == null) {
            return badRequest("request body is required");
        }
        try {
            // Taken once so that the same environment and organization go to both the create use
            // case and the membership record.
            var executionContext = GraviteeContext.getExecutionContext();
            var result = createUseCase.execute(
                new CreateKafkaExplorerConnectionUseCase.Input(
                    executionContext.getEnvironmentId(),
                    executionContext.getOrganizationId(),
                    KafkaExplorerConnectionDtoMapper.map(request)
                )
            );
            // Runs only after the connection exists, because the membership needs the id that
            // creation assigns.
            try {
                membershipDomainService.createNewMembership(
                    executionContext,
                    MembershipReferenceType.EXPLORER,
                    result.connection().id(),
                    userId(),
                    null,
                    SystemRole.PRIMARY_OWNER.name()
                );
            } catch (RuntimeException e) {
                // Roll back the new connection when its primary owner cannot be recorded
                deleteUseCase.execute(new DeleteKafkaExplorerConnectionUseCase.Input(result.connection().id(), environmentId()));
                // Rethrown after the rollback. A RuntimeException is not a
                // KafkaExplorerConnectionException, so the catch below does not turn it into a 4xx
                // body; it goes on to JAX-RS.
                throw e;
            }
            // Returns 201 with the mapped connection, which carries its new id.
            return Response
                .status(Response.Status.CREATED)
                .entity(KafkaExplorerConnectionDtoMapper.map(result.connection()))
                .build();
        } catch (KafkaExplorerConnectionException e) {
            return mapError(e);
        }
    }

    /**
     * Checks a target and security settings without saving them, and is guarded by the same CREATE
     * permission as creation. It returns the cluster id and broker count when the connection
     * succeeds.
     */
    @POST
    @Path("/_test")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.CREATE) })
    public Response testConnection(TestConnectionRequest request) {
        if (request == null) {
            return badRequest("request body is required");
        }
        try {
            var executionContext = GraviteeContext.getExecutionContext();
            // Only the target is mapped to a domain value; request.security() is passed through as
            // received.
            var result = testUseCase.execute(
                new TestKafkaExplorerConnectionUseCase.Input(
                    KafkaExplorerConnectionDtoMapper.map(request.target()),
                    request.security(),
                    executionContext.getEnvironmentId(),
                    executionContext.getOrganizationId()
                )
            );
            var info = result.clusterInfo();
            // A null node list counts as 0 brokers, so the response always has a count.
            return Response.ok(new TestConnectionResponse(info.clusterId(), info.nodes() == null ? 0 : info.nodes().size())).build();
        } catch (KafkaExplorerConnectionException e) {
            // The use case can fail in two ways. Connection errors keep the 404/409/400/500
            // mapping, and KafkaExplorerException goes through the broker-oriented overload, whose
            // default case is 502.
            return mapError(e);
        } catch (KafkaExplorerException e) {
            return mapError(e);
        }
    }

    /**
     * The target defaults to CLUSTER, so a bare request returns the cluster schema.
     */
    @GET
    @Path("/schema")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ) })
    public Response getSecuritySchema(@QueryParam("target") @DefaultValue("CLUSTER") String target) {
        String schemaPath = SCHEMA_PATHS.get(target);
        if (schemaPath == null) {
            return badRequest("target must be one of " + SCHEMA_PATHS.keySet());
        }
        // On the first hit per path, readSchema runs inside computeIfAbsent. An
        // IllegalStateException from a missing or unreadable file is not caught here and is left
        // to JAX-RS.
        return Response.ok(SCHEMA_CACHE.computeIfAbsent(schemaPath, KafkaExplorerConnectionsResource::readSchema)).build();
    }

    /**
     * Fetches one connection within the current environment. This endpoint and the other
     * per-connection ones are guarded by EXPLORER_CONFIGURATION, not by the ENVIRONMENT_EXPLORER
     * permission used for list, create, test and schema.
     */
    @GET
    @Path("/{connectionId}")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.EXPLORER_CONFIGURATION, acls = RolePermissionAction.READ) })
    public Response getConnection(@PathParam("connectionId") String connectionId) {
        try {
            var result = getUseCase.execute(new GetKafkaExplorerConnectionUseCase.Input(connectionId, environmentId()));
            return Response.ok(KafkaExplorerConnectionDtoMapper.map(result.connection())).build();
        } catch (KafkaExplorerConnectionException e) {
            return mapError(e);
        }
    }

    @PUT
    @Path("/{connectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.EXPLORER_CONFIGURATION, acls = RolePermissionAction.UPDATE) })
    public Response updateConnection(@PathParam("connectionId") String connectionId, UpdateConnectionRequest request) {
        if (request == null) {
            return badRequest("request body is required");
        }
        try {
            var result = updateUseCase.execute(
                new UpdateKafkaExplorerConnectionUseCase.Input(
                    connectionId,
                    environmentId(),
                    KafkaExplorerConnectionDtoMapper.map(request)
                )
            );
            return Response.ok(KafkaExplorerConnectionDtoMapper.map(result.connection())).build();
        } catch (KafkaExplorerConnectionException e) {
            return mapError(e);
        }
    }

    /**
     * Returns 204 with no body on success; a missing connection comes back through mapError as
     * 404.
     */
    @DELETE
    @Path("/{connectionId}")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions({ @Permission(value = RolePermission.EXPLORER_CONFIGURATION, acls = RolePermissionAction.DELETE) })
    public Response deleteConnection(@PathParam("connectionId") String connectionId) {
        try {
            deleteUseCase.execute(new DeleteKafkaExplorerConnectionUseCase.Input(connectionId, environmentId()));
            return Response.noContent().build();
        } catch (KafkaExplorerConnectionException e) {
            return mapError(e);
        }
    }

    @GET
    @Path("/{connectionId}/permissions")
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    public Response getConnectionPermissions(@PathParam("connectionId") String connectionId) {
        requireConnectionInEnvironment(connectionId);
        // Stays empty when there is no user principal, so an anonymous caller gets {} with status
        // 200.
        Map<String, char[]> permissions = new HashMap<>();
        if (securityContext.getUserPrincipal() != null) {
            if (isAdmin()) {
                // Admins get create, read, update and delete on every ExplorerPermission. One
                // array instance is shared by all entries of the map.
                char[] rights = new char[] {
                    RolePermissionAction.CREATE.getId(),
                    RolePermissionAction.READ.getId(),
                    RolePermissionAction.UPDATE.getId(),
                    RolePermissionAction.DELETE.getId(),
                };
                for (ExplorerPermission perm : ExplorerPermission.values()) {
                    permissions.put(perm.getName(), rights);
                }
            } else {
                // Non-admins get whatever their membership on this connection grants, as reported
                // by the membership service.
                permissions =
                    membershipDomainService.getUserMemberPermissions(
                        GraviteeContext.getExecutionContext(),
                        io.gravitee.rest.api.model.MembershipReferenceType.EXPLORER,
                        connectionId,
                        userId()
                    );
            }
        }
        return Response.ok(permissions).build();
    }

    /**
     * Sub-resource locator with no HTTP method. It checks that the connection exists in this
     * environment before any members request reaches the sub-resource.
     */
    @Path("/{connectionId}/members")
    public KafkaExplorerConnectionMembersResource getMembersResource(@PathParam("connectionId") String connectionId) {
        requireConnectionInEnvironment(connectionId);
        return resourceContext.getResource(KafkaExplorerConnectionMembersResource.class);
    }

    /**
     * Wraps the mapped error in WebApplicationException so that callers which do not return a
     * Response, like the locator, can still send the 404 or other mapped status that JAX-RS takes
     * from the exception.
     */
    private void requireConnectionInEnvironment(String connectionId) {
        try {
            getUseCase.execute(new GetKafkaExplorerConnectionUseCase.Input(connectionId, environmentId()));
        } catch (KafkaExplorerConnectionException e) {
            throw new WebApplicationException(mapError(e));
        }
    }

    private String environmentId() {
        return GraviteeContext.getExecutionContext().getEnvironmentId();
    }

    private boolean isAdmin() {
        return CallerContext.isAdmin(securityContext);
    }

    private String userId() {
        return CallerContext.userId(securityContext);
    }

    private Set<String> accessibleConnectionIds() {
        return CallerContext.accessibleConnectionIds(securityContext, membershipQueryService);
    }

    /**
     * Returns the whole classpath resource decoded as UTF-8. A missing resource comes back as a
     * null stream and is turned into IllegalStateException, as is an IOException. The stream is
     * closed by try-with-resources.
     */
    private static String readSchema(String path) {
        try (InputStream input = KafkaExplorerConnectionsResource.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("Schema resource not found: " + path);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read schema resource: " + path, e);
        }
    }

    /**
     * Package-visible and static so other code in the package can build the same 400 shape; the
     * code is always INVALID_PARAMETERS.
     */
    static Response badRequest(String message) {
        return Response
            .status(Response.Status.BAD_REQUEST)
            .entity(new KafkaExplorerError(message, KafkaExplorerConnectionException.Code.INVALID_PARAMETERS.name()))
            .build();
    }

    /**
     * The switch has no default, so it covers exactly the four codes. Only TECHNICAL is logged,
     * with the stack trace, and it becomes 500. The body carries the exception message and the
     * code name for every code.
     */
    private static Response mapError(KafkaExplorerConnectionException e) {
        Response.Status status =
            switch (e.getCode()) {
                case NOT_FOUND -> Response.Status.NOT_FOUND;
                case CONFLICT -> Response.Status.CONFLICT;
                case INVALID_PARAMETERS -> Response.Status.BAD_REQUEST;
                case TECHNICAL -> Response.Status.INTERNAL_SERVER_ERROR;
            };
        if (e.getCode() == KafkaExplorerConnectionException.Code.TECHNICAL) {
            log.error("Technical error on kafka explorer connection endpoint", e);
        }
        return Response.status(status).entity(new KafkaExplorerError(e.getMessage(), e.getCode().name())).build();
    }

    /**
     * NOT_FOUND, FORBIDDEN and INVALID_PARAMETERS keep their message and code name. Every other
     * technical code becomes 502 with a fixed message and the code BAD_GATEWAY, so the original
     * message is not sent to the client.
     */
    static Response mapError(KafkaExplorerException e) {
        Response.Status status =
            switch (e.getTechnicalCode()) {
                case INVALID_PARAMETERS -> Response.Status.BAD_REQUEST;
                case NOT_FOUND -> Response.Status.NOT_FOUND;
                case FORBIDDEN -> Response.Status.FORBIDDEN;
                default -> Response.Status.BAD_GATEWAY;
            };
        if (status == Response.Status.BAD_GATEWAY) {
            return Response
                .status(status)
                .entity(new KafkaExplorerError("Unable to reach the target Kafka broker.", "BAD_GATEWAY"))
                .build();
        }
        return Response.status(status).entity(new KafkaExplorerError(e.getMessage(), e.getTechnicalCode().name())).build();
    }
}
