/*
 * Exposes the explorer's read-only HTTP operations. Each POST takes a body naming a cluster or a
 * saved connection and is checked for required fields and ranges. It then runs through call(),
 * which turns the use case's result into a 200 and a KafkaExplorerException into the shared error
 * response. target() builds the resolver input from those two ids plus the environment and
 * organization of the current execution context, so the body never chooses the environment. Paged
 * lists turn the one-based query page into the zero-based index the use cases take. Tailing is
 * split in two: preparation runs during the request, and the returned runnable runs later inside
 * the streamed response.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.resource;

import static com.mineza.gamma.module.esm.kafkaexplorer.rest.resource.KafkaExplorerConnectionsResource.badRequest;
import static com.mineza.gamma.module.esm.kafkaexplorer.rest.resource.KafkaExplorerConnectionsResource.mapError;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.BrowseMessagesUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeBrokerUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeConsumerGroupUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeKafkaClusterUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeTopicUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.ListConsumerGroupsUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.ListTopicsUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.TailMessagesUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.BrowseMessagesRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeBrokerRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeClusterRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeConsumerGroupRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeTopicRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListConsumerGroupsRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListTopicsRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.OffsetMode;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.mapper.KafkaExplorerDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.GraviteeLicenseFeature;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The Kafka explorer: its connections (sub-resource) and the browsing of a cluster, named by a saved connection
 * ({@code connectionId}) or a registered cluster ({@code clusterId}) in each request body.
 */
@Produces(MediaType.APPLICATION_JSON)
public class KafkaExplorerResource {

    /**
     * Named by every endpoint's licence annotation, so a host without this feature refuses them
     * all.
     */
    private static final String LICENSE_FEATURE = "apim-native-kafka-explorer";
    /**
     * Used only to turn each tailed message into the JSON of one event line.
     */
    private static final ObjectMapper EVENT_WRITER = new ObjectMapper();

    private final DescribeKafkaClusterUseCase describeClusterUseCase;
    private final ListTopicsUseCase listTopicsUseCase;
    private final DescribeTopicUseCase describeTopicUseCase;
    private final DescribeBrokerUseCase describeBrokerUseCase;
    private final ListConsumerGroupsUseCase listConsumerGroupsUseCase;
    private final DescribeConsumerGroupUseCase describeConsumerGroupUseCase;
    private final BrowseMessagesUseCase browseMessagesUseCase;
    private final TailMessagesUseCase tailMessagesUseCase;

    /**
     * Injected by JAX-RS and used only to build the connections sub-resource.
     */
    @Context
    private ResourceContext resourceContext;

    @Inject
    @SuppressWarnings("java:S107")
    public KafkaExplorerResource(
        DescribeKafkaClusterUseCase describeClusterUseCase,
        ListTopicsUseCase listTopicsUseCase,
        DescribeTopicUseCase describeTopicUseCase,
        DescribeBrokerUseCase describeBrokerUseCase,
        ListConsumerGroupsUseCase listConsumerGroupsUseCase,
        DescribeConsumerGroupUseCase describeConsumerGroupUseCase,
        BrowseMessagesUseCase browseMessagesUseCase,
        TailMessagesUseCase tailMessagesUseCase
    ) {
        this.describeClusterUseCase = describeClusterUseCase;
        this.listTopicsUseCase = listTopicsUseCase;
        this.describeTopicUseCase = describeTopicUseCase;
        this.describeBrokerUseCase = describeBrokerUseCase;
        this.listConsumerGroupsUseCase = listConsumerGroupsUseCase;
        this.describeConsumerGroupUseCase = describeConsumerGroupUseCase;
        this.browseMessagesUseCase = browseMessagesUseCase;
        this.tailMessagesUseCase = tailMessagesUseCase;
    }

    /**
     * Sub-resource locator with no HTTP method of its own, so it hands the rest of the path to the
     * resource it returns. That resource comes from resourceContext, which gives it its
     * injections, unlike a plain new.
     */
    @Path("/connections")
    public KafkaExplorerConnectionsResource connections() {
        return resourceContext.getResource(KafkaExplorerConnectionsResource.class);
    }

    @POST
    @Path("/cluster/_describe")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response describeCluster(DescribeClusterRequest request) {
        // A missing body would otherwise fail with a null dereference inside call(), which only
        // maps KafkaExplorerException.
        if (request == null) {
            return badRequest("request body is required");
        }
        return call(() ->
            KafkaExplorerDtoMapper.map(
                describeClusterUseCase
                    .execute(new DescribeKafkaClusterUseCase.Input(target(request.clusterId(), request.connectionId())))
                    .clusterInfo()
            )
        );
    }

    @POST
    @Path("/topics")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response listTopics(
        ListTopicsRequest request,
        @QueryParam("page") @DefaultValue("1") int page,
        @QueryParam("perPage") @DefaultValue("25") int perPage,
        @QueryParam("sortBy") @DefaultValue("name") String sortBy,
        @QueryParam("sortOrder") @DefaultValue("asc") String sortOrder
    ) {
        // Checks the body, then page, then perPage, and answers 400 for the first that fails. For
        // example, page 0 or perPage 101 stops here before the use case runs.
        Response invalid = checkPage(request, page, perPage);
        if (invalid != null) {
            return invalid;
        }
        return call(() -> {
            // page - 1 turns the one-based query page into a zero-based index: page 1 becomes 0,
            // and page 3 with perPage 25 becomes index 2.
            var input = new ListTopicsUseCase.Input(
                target(request.clusterId(), request.connectionId()),
                request.nameFilter(),
                page - 1,
                perPage,
                sortBy,
                sortOrder
            );
            // The DTO mapper receives the one-based page and perPage as received, for the
            // pagination block of the answer.
            return KafkaExplorerDtoMapper.map(listTopicsUseCase.execute(input).topicsPage(), page, perPage);
        });
    }

    @POST
    @Path("/topics/_describe")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response describeTopic(DescribeTopicRequest request) {
        // Blank names are refused as well as missing ones, so a name made only of spaces never
        // reaches the cluster.
        if (request == null || request.topicName() == null || request.topicName().isBlank()) {
            return badRequest("topicName is required");
        }
        return call(() -> {
            var input = new DescribeTopicUseCase.Input(target(request.clusterId(), request.connectionId()), request.topicName());
            return KafkaExplorerDtoMapper.map(describeTopicUseCase.execute(input).topicDetail());
        });
    }

    @POST
    @Path("/brokers/_describe")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response describeBroker(DescribeBrokerRequest request) {
        // brokerId is a reference type, so only its absence is checked here; an id the cluster
        // does not have is left to the use case.
        if (request == null || request.brokerId() == null) {
            return badRequest("brokerId is required");
        }
        return call(() -> {
            var input = new DescribeBrokerUseCase.Input(target(request.clusterId(), request.connectionId()), request.brokerId());
            return KafkaExplorerDtoMapper.map(describeBrokerUseCase.execute(input).brokerInfo());
        });
    }

    @POST
    @Path("/consumer-groups")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response listConsumerGroups(
        ListConsumerGroupsRequest request,
        @QueryParam("page") @DefaultValue("1") int page,
        @QueryParam("perPage") @DefaultValue("25") int perPage,
        @QueryParam("sortBy") @DefaultValue("name") String sortBy,
        @QueryParam("sortOrder") @DefaultValue("asc") String sortOrder
    ) {
        Response invalid = checkPage(request, page, perPage);
        if (invalid != null) {
            return invalid;
        }
        // Uses the same paging translation as the topic list; nameFilter and topicFilter are
        // passed through unchecked.
        return call(() -> {
            var input = new ListConsumerGroupsUseCase.Input(
                target(request.clusterId(), request.connectionId()),
                request.nameFilter(),
                request.topicFilter(),
                page - 1,
                perPage,
                sortBy,
                sortOrder
            );
            return KafkaExplorerDtoMapper.map(listConsumerGroupsUseCase.execute(input).consumerGroupsPage(), page, perPage);
        });
    }

    @POST
    @Path("/consumer-groups/_describe")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response describeConsumerGroup(DescribeConsumerGroupRequest request) {
        if (request == null || request.groupId() == null || request.groupId().isBlank()) {
            return badRequest("groupId is required");
        }
        return call(() -> {
            var input = new DescribeConsumerGroupUseCase.Input(target(request.clusterId(), request.connectionId()), request.groupId());
            return KafkaExplorerDtoMapper.map(describeConsumerGroupUseCase.execute(input).consumerGroupDetail());
        });
    }

    @POST
    @Path("/messages")
    @Consumes(MediaType.APPLICATION_JSON)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response browseMessages(BrowseMessagesRequest request, @QueryParam("limit") @DefaultValue("50") int limit) {
        if (request == null || request.topicName() == null || request.topicName().isBlank()) {
            return badRequest("topicName is required");
        }
        // The limit is bounded to 1–500 before any broker call, and the default of 50 applies when
        // the query omits it.
        if (limit < 1 || limit > 500) {
            return badRequest("limit must be between 1 and 500");
        }
        // An absent offsetMode is treated as NEWEST.
        OffsetMode mode = request.offsetMode() == null ? OffsetMode.NEWEST : request.offsetMode();
        // Only SPECIFIC and TIMESTAMP require offsetValue, and a negative value is refused for
        // both. OLDEST and NEWEST are not checked for it.
        if ((mode == OffsetMode.SPECIFIC || mode == OffsetMode.TIMESTAMP) && (request.offsetValue() == null || request.offsetValue() < 0)) {
            return badRequest("offsetValue (>= 0) is required with offsetMode " + mode);
        }
        return call(() -> {
            // The use case receives the mode as its constant's name, such as "SPECIFIC", and
            // offsetValue as given, possibly null.
            var input = new BrowseMessagesUseCase.Input(
                target(request.clusterId(), request.connectionId()),
                request.topicName(),
                request.partition(),
                mode.name(),
                request.offsetValue(),
                request.keyFilter(),
                request.valueFilter(),
                limit
            );
            return KafkaExplorerDtoMapper.map(browseMessagesUseCase.execute(input).browseMessagesResult());
        });
    }

    /** Server-sent events, one {@code data:} line per message written to the topic from now on. */
    @POST
    @Path("/messages/_tail")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.SERVER_SENT_EVENTS)
    @GraviteeLicenseFeature(LICENSE_FEATURE)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_EXPLORER, acls = RolePermissionAction.READ))
    public Response tailMessages(
        BrowseMessagesRequest request,
        @QueryParam("limit") @DefaultValue("100") int limit,
        @QueryParam("durationSeconds") @DefaultValue("30") int durationSeconds
    ) {
        // Validation errors go through json() because this method declares the event stream as its
        // media type.
        if (request == null || request.topicName() == null || request.topicName().isBlank()) {
            return json(badRequest("topicName is required"));
        }
        // Both bounds are checked together: 1–1000 messages and 1–300 seconds, with one message
        // for either failure.
        if (limit < 1 || limit > 1000 || durationSeconds < 1 || durationSeconds > 300) {
            return json(badRequest("limit must be between 1 and 1000 and durationSeconds between 1 and 300"));
        }
        // Resolved and opened before the response starts, so a bad target, topic or partition still answers its error status.
        AtomicReference<OutputStream> output = new AtomicReference<>();
        // A one-slot array is used because the lambda below cannot assign a local variable; call()
        // runs the lambda at once, so the slot is filled before it is read. The output stream
        // likewise stays empty in the AtomicReference until the response starts writing, and the
        // message callback reads it only then.
        Runnable[] tail = new Runnable[1];
        // Returns null on success, because the lambda returns null, and a Response only when
        // prepare throws a KafkaExplorerException.
        Response failure = call(() -> {
            tail[0] = tailMessagesUseCase.prepare(
                new TailMessagesUseCase.Input(
                    target(request.clusterId(), request.connectionId()),
                    request.topicName(),
                    request.partition(),
                    request.keyFilter(),
                    request.valueFilter(),
                    limit,
                    Duration.ofSeconds(durationSeconds),
                    message -> writeEvent(output.get(), KafkaExplorerDtoMapper.map(message))
                )
            );
            return null;
        });
        // A non-null failure carries the mapped error status and is retyped as JSON.
        if (failure != null) {
            return json(failure);
        }
        // Runs when the container writes the body. The stream is stored first so the callback can
        // find it, then the prepared tail runs on this writer until it returns.
        StreamingOutput stream = out -> {
            output.set(out);
            tail[0].run();
        };
        return Response.ok(stream, MediaType.SERVER_SENT_EVENTS_TYPE).build();
    }

    /** Errors of the event-stream endpoint are JSON, like the others'. */
    private static Response json(Response response) {
        // fromResponse keeps the status and entity, and only the content type is replaced.
        return Response.fromResponse(response).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    private static void writeEvent(OutputStream output, Object event) {
        try {
            // Each message becomes one server-sent event: a data line holding its JSON, followed
            // by a blank line that ends the event. Flushing sends the event at once instead of
            // waiting for a buffer to fill.
            output.write(("data: " + EVENT_WRITER.writeValueAsString(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (IOException e) {
            // The client has gone: ends the tail.
            throw new UncheckedIOException(e);
        }
    }

    private Response call(Supplier<Object> action) {
        try {
            // A null entity yields a null Response, which tailMessages reads as success.
            Object entity = action.get();
            return entity == null ? null : Response.ok(entity).build();
        } catch (KafkaExplorerException e) {
            return mapError(e);
        }
    }

    /**
     * Takes the body as Object so both list requests can share it, and returns null when
     * everything passes. For example, page 1 with perPage 100 passes, while perPage 0 gives 400.
     */
    private static Response checkPage(Object request, int page, int perPage) {
        if (request == null) {
            return badRequest("request body is required");
        }
        if (page < 1) {
            return badRequest("page must be >= 1");
        }
        if (perPage < 1 || perPage > 100) {
            return badRequest("perPage must be between 1 and 100");
        }
        return null;
    }

    private static KafkaExplorerConnectionResolver.Input target(String clusterId, String connectionId) {
        // Read at call time from the current execution context. In tailMessages this happens
        // during prepare, still within the request, not later in the stream.
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        return new KafkaExplorerConnectionResolver.Input(
            clusterId,
            connectionId,
            executionContext.getEnvironmentId(),
            executionContext.getOrganizationId()
        );
    }
}
