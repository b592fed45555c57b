/*
 * Runs the explorer end to end against real components that every test shares. One in-process
 * Kafka node acts as both broker and controller, seeded with two topics, five messages and a
 * committed consumer group, and the host server has a cluster registered as cluster-1. start()
 * must bring Kafka up first, because the cluster's configuration and the direct-broker targets
 * carry its bootstrap address. The resources are called as plain Java objects, so the per-test
 * setup supplies the organization, environment and authenticated admin that the HTTP layer would
 * otherwise set. Connections created in ENV build up across tests, so tests that count them switch
 * to an environment of their own.
 */
package com.mineza.gamma.module.esm;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.AddGroupRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.AddMemberRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.BrowseMessagesRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.BrowseMessagesResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConnectionResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConnectionTargetDto;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.CreateConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeBrokerRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeBrokerResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeClusterRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeClusterResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeConsumerGroupRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeConsumerGroupResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeTopicRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeTopicResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.GroupMemberResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.KafkaMessage;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListConnectionsResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListConsumerGroupsRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListConsumerGroupsResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListTopicsRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListTopicsResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.MemberResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.OffsetMode;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TestConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TestConnectionResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TransferOwnershipRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.UpdateConnectionRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.UpdateMemberRequest;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.PlainMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.SaslSettings;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.resource.KafkaExplorerConnectionMembersResource;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.resource.KafkaExplorerConnectionsResource;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.resource.KafkaExplorerResource;

import io.gravitee.apim.core.cluster.model.Cluster;
import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryClusterCrudService;
import io.gravitee.apim.host.service.InMemoryMembershipCrudService;
import io.gravitee.definition.model.cluster.ClusterType;
import io.gravitee.definition.model.cluster.SecurityProtocol;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Every explorer endpoint needs the "apim-native-kafka-explorer" licence feature, which the host refuses: past one
 * HTTP call showing the refusal, the tests start behind that check, calling the resources built from the host
 * server's Spring context, against Kafka's own broker started in-process.
 */
class KafkaExplorerTest {

    /**
     * A random environment per run, so the registered cluster and the connections made here sit in
     * an environment nothing else uses.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    /**
     * Created with two partitions, so browsing, offsets and lag are checked per partition.
     */
    private static final String TOPIC = "orders";

    /**
     * Started once in start() and closed in stop(), these are shared by every test, which must not
     * stop or reconfigure them.
     */
    private static KafkaClusterTestKit kafka;
    private static HostServer server;
    private static KafkaExplorerConnectionsResource connections;
    private static KafkaExplorerResource explorer;

    @BeforeAll
    static void start() throws Exception {
        // With a single broker, the internal offsets topic needs replication factor 1 or group
        // commits cannot succeed. The zero rebalance delay lets the seeding consumer join its
        // group at once.
        kafka = new KafkaClusterTestKit.Builder(
            new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()
        )
            .setConfigProp("offsets.topic.replication.factor", "1")
            .setConfigProp("offsets.topic.num.partitions", "1")
            .setConfigProp("group.initial.rebalance.delay.ms", "0")
            .build();
        // The node's storage is formatted before startup, and the wait blocks until the broker
        // accepts clients, so topic creation below does not race it.
        kafka.format();
        kafka.startup();
        kafka.waitForReadyBrokers();
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", kafka.bootstrapServers()))) {
            // orders gets two partitions for the browsing and lag tests. live gets one and is
            // written to only by the tail test, so partition 3 on it is invalid.
            admin.createTopics(List.of(new NewTopic(TOPIC, 2, (short) 1), new NewTopic("live", 1, (short) 1))).all().get();
        }
        // i % 2 spreads the keys: k1 and k3 go to partition 1 and k2 and k4 to partition 0, two
        // messages each.
        for (int i = 1; i <= 4; i++) {
            produce(TOPIC, "k" + i, "order-" + i, i % 2);
        }
        // The "billing" group reads the four messages and commits; the fifth is its lag.
        try (
            var consumer = new KafkaConsumer<>(
                Map.<String, Object>of("bootstrap.servers", kafka.bootstrapServers(), "group.id", "billing", "auto.offset.reset", "earliest"),
                new StringDeserializer(),
                new StringDeserializer()
            )
        ) {
            consumer.subscribe(List.of(TOPIC));
            int read = 0;
            // poll may return fewer records than expected, so the loop runs until all four have
            // arrived.
            while (read < 4) {
                read += consumer.poll(java.time.Duration.ofMillis(500)).count();
            }
            // Commits the current positions as group billing: offset 2 on each partition.
            consumer.commitSync();
        }
        // k5 lands on partition 0 after the commit, giving an end offset of 3 against a committed
        // 2, a lag of 1. Partition 1 stays at 2/2.
        produce(TOPIC, "k5", "order-5", 0);

        // Started after Kafka, since the cluster registered next points at the running broker.
        server = HostServer.start(HostSettings.forTests());
        // Registers cluster-1 in ENV with the broker's bootstrap address; the explorer tests pass
        // this id as clusterId.
        server
            .context()
            .getBean(InMemoryClusterCrudService.class)
            .create(
                Cluster
                    .builder()
                    .id("cluster-1")
                    .environmentId(ENV)
                    .type(ClusterType.KAFKA_CLUSTER_STANDALONE)
                    .configuration(Map.of("bootstrapServers", kafka.bootstrapServers()))
                    .build()
            );
        // The connections resource reads the caller from its securityContext field, which is set
        // here to an admin. The explorer resource needs no such field.
        connections = resource(KafkaExplorerConnectionsResource.class, "securityContext", caller("admin", true));
        explorer = resource(KafkaExplorerResource.class, null, null);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is closed before the broker it connects to.
        server.close();
        kafka.close();
    }

    /**
     * The resources are called without passing through the HTTP layer, so the organization, the
     * environment and the Spring Security authentication are set by hand. Because this runs before
     * each test, it also undoes a previous test's switch to another environment.
     */
    @BeforeEach
    void behindTheLicenceCheck() {
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
        SecurityContextHolder
            .getContext()
            .setAuthentication(UsernamePasswordAuthenticationToken.authenticated("admin", null, List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
    }

    @Test
    void through_the_host_server_the_explorer_answers_the_licence_refusal() throws Exception {
        // Goes through real HTTP with Basic credentials, so the licence check runs and answers 403
        // with the feature name in the body.
        HttpResponse<String> response = HttpClient
            .newHttpClient()
            .send(
                HttpRequest
                    .newBuilder(URI.create(server.baseUrl() + "/organizations/DEFAULT/environments/" + ENV + "/esm/kafka-explorer/connections"))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                    .build(),
                HttpResponse.BodyHandlers.ofString()
            );
        assertThat(response.statusCode()).isEqualTo(403);
        assertThat(response.body()).contains("apim-native-kafka-explorer");
    }

    @Test
    void migration_at_start_creates_the_connections_table() {
        // The changelog table records applied migration changesets; one row with this id shows the
        // connections table was created when the server started.
        JdbcTemplate jdbc = server.context().getBean("esmJdbcTemplate", JdbcTemplate.class);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM esm_databasechangelog WHERE id = 'esm-1-kafka-explorer-connections'", Integer.class))
            .isEqualTo(1);
    }

    @Test
    void created_connections_are_listed_with_filter_sort_and_paging() {
        // An environment of its own, so the other tests' connections stay out of the counts.
        GraviteeContext.setCurrentEnvironment("env-" + UUID.randomUUID());
        // Creates a direct-broker connection and a cluster connection, named so that descending
        // name order puts Main cluster first.
        String direct = create("Local broker", directBroker(), null).id();
        create("Main cluster", new ConnectionTargetDto("CLUSTER", "cluster-1", null, null, null, null, null), null);

        // The stored type column holds the string the document mapper derives from the target
        // class.
        assertThat(server.context().getBean("esmJdbcTemplate", JdbcTemplate.class).queryForObject(
            "SELECT type FROM kafka_explorer_connections WHERE id = ?", String.class, direct)).isEqualTo("DIRECT_BROKER");
        // Page 1 with perPage 1, sorted by name descending, orders Main cluster before Local
        // broker. The page therefore holds only Main cluster, while totalCount 2 and pageCount 2
        // cover both connections.
        ListConnectionsResponse page = (ListConnectionsResponse) connections.listConnections(1, 1, null, null, "name", "desc").getEntity();
        assertThat(page.data()).extracting(ConnectionResponse::name).containsExactly("Main cluster");
        assertThat(page.pagination().totalCount()).isEqualTo(2);
        assertThat(page.pagination().pageCount()).isEqualTo(2);
        // The type list keeps only DIRECT_BROKER connections.
        ListConnectionsResponse byType = (ListConnectionsResponse) connections.listConnections(1, 25, null, List.of("DIRECT_BROKER"), "name", "asc").getEntity();
        assertThat(byType.data()).extracting(ConnectionResponse::name).containsExactly("Local broker");
        // The text filter, given in upper case, still keeps Main cluster alone.
        ListConnectionsResponse byText = (ListConnectionsResponse) connections.listConnections(1, 25, "CLUST", null, "name", "asc").getEntity();
        assertThat(byText.data()).extracting(ConnectionResponse::name).containsExactly("Main cluster");
    }

    @Test
    @SuppressWarnings("unchecked")
    void a_user_who_is_not_admin_lists_and_reads_only_the_connections_they_are_a_member_of() {
        // Uses an environment of its own, as in the listing test, so only these three connections
        // exist.
        GraviteeContext.setCurrentEnvironment("env-" + UUID.randomUUID());
        String direct = create("Direct", directBroker(), null).id();
        String viaGroup = create("Via group", directBroker(), null).id();
        create("Hidden", directBroker(), null);
        // Direct is reached through a direct membership, Via group through the group ops, and
        // Hidden through neither.
        members(direct).addMember(new AddMemberRequest("dave", null, "USER"));
        members(viaGroup).addGroup(new AddGroupRequest("ops", "USER"));
        // Puts the non-admin user in group ops, so the group's membership on Via group reaches
        // that user.
        server
            .context()
            .getBean(InMemoryMembershipCrudService.class)
            .create(Membership.builder().memberId("dave").memberType(Membership.Type.USER).referenceType(Membership.ReferenceType.GROUP).referenceId("ops").roleName("MEMBER").build());

        // A second resource is built with a non-admin caller. It lists Direct and Via group but
        // not Hidden.
        var asDave = resource(KafkaExplorerConnectionsResource.class, "securityContext", caller("dave", false));
        ListConnectionsResponse listed = (ListConnectionsResponse) asDave.listConnections(1, 25, null, null, "name", "asc").getEntity();
        assertThat(listed.data()).extracting(ConnectionResponse::name).containsExactly("Direct", "Via group");
        // A direct member with role USER gets read-only rights on CONFIGURATION, shown as R.
        Map<String, char[]> permissions = (Map<String, char[]>) asDave.getConnectionPermissions(direct).getEntity();
        assertThat(new String(permissions.get("CONFIGURATION"))).isEqualTo("R");
    }

    @Test
    void a_connection_is_read_updated_keeping_its_blank_secret_and_deleted() {
        // Sets up SASL_PLAINTEXT with PLAIN credentials; the test follows the password through the
        // read and the update.
        var secured = new ConnectionSecurity(SecurityProtocol.SASL_PLAINTEXT, new SaslSettings(new PlainMechanism("alice", "s3cret")), null);
        String id = create("Secured broker", directBroker(), secured).id();

        ConnectionResponse read = (ConnectionResponse) connections.getConnection(id).getEntity();
        // The read returns the password as null.
        assertThat(((PlainMechanism) read.security().mechanism()).password()).isNull();

        // The update repeats the user name with an empty password, which the update treats as
        // keeping the stored one.
        var blank = new ConnectionSecurity(SecurityProtocol.SASL_PLAINTEXT, new SaslSettings(new PlainMechanism("alice", "")), null);
        Response updated = connections.updateConnection(id, new UpdateConnectionRequest("Renamed broker", "now renamed", directBroker(), blank));
        assertThat(updated.getStatus()).isEqualTo(200);
        // Read straight from the table, the stored definition still holds the first password after
        // the update.
        String definition = server.context().getBean("esmJdbcTemplate", JdbcTemplate.class).queryForObject(
            "SELECT definition FROM kafka_explorer_connections WHERE id = ?", String.class, id);
        assertThat(definition).contains("s3cret");
        assertThat(((ConnectionResponse) updated.getEntity()).name()).isEqualTo("Renamed broker");

        // Delete answers 204, and a later read of the same id answers 404.
        assertThat(connections.deleteConnection(id).getStatus()).isEqualTo(204);
        assertThat(connections.getConnection(id).getStatus()).isEqualTo(404);
    }

    @Test
    void harmless_mistakes_answer_400() {
        // Three input errors are caught before any work: page 0, a name of one space, and a broker
        // description with no brokerId.
        assertThat(connections.listConnections(0, 25, null, null, "name", "asc").getStatus()).isEqualTo(400);
        assertThat(connections.createConnection(new CreateConnectionRequest(" ", null, null, directBroker(), null)).getStatus())
            .isEqualTo(400);
        assertThat(explorer.describeBroker(new DescribeBrokerRequest("cluster-1", null, null)).getStatus()).isEqualTo(400);
    }

    @Test
    void an_unsaved_definition_is_tested_against_the_broker() {
        // Tests a definition that is not saved; the single test node gives brokerCount 1.
        Response response = connections.testConnection(new TestConnectionRequest(directBroker(), null));
        assertThat(response.getStatus()).isEqualTo(200);
        assertThat(((TestConnectionResponse) response.getEntity()).brokerCount()).isEqualTo(1);

        // This address is expected to be unreachable, and failing to reach a broker answers 502.
        Response unreachable = connections.testConnection(
            new TestConnectionRequest(new ConnectionTargetDto("DIRECT_BROKER", null, null, null, null, null, "127.0.0.1:1"), null)
        );
        assertThat(unreachable.getStatus()).isEqualTo(502);
    }

    @Test
    void the_security_form_schema_is_served_per_target() {
        // Each target kind has its own security schema: the service schema offers
        // OAUTHBEARER_TOKEN and the direct one SCRAM-SHA-512. An unknown kind answers 400.
        assertThat((String) connections.getSecuritySchema("KAFKA_SERVICE").getEntity()).contains("OAUTHBEARER_TOKEN");
        assertThat((String) connections.getSecuritySchema("DIRECT_BROKER").getEntity()).contains("SCRAM-SHA-512");
        assertThat(connections.getSecuritySchema("NOPE").getStatus()).isEqualTo(400);
    }

    @Test
    @SuppressWarnings("unchecked")
    void the_admin_holds_every_permission_on_a_connection() {
        // The admin creates the connection, and its permissions cover CONFIGURATION and MEMBER,
        // with full CRUD on members.
        String id = create("Permissions", directBroker(), null).id();
        Map<String, char[]> permissions = (Map<String, char[]>) connections.getConnectionPermissions(id).getEntity();
        assertThat(permissions).containsOnlyKeys("CONFIGURATION", "MEMBER");
        assertThat(new String(permissions.get("MEMBER"))).isEqualTo("CRUD");
    }

    @Test
    @SuppressWarnings("unchecked")
    void user_members_are_added_updated_and_removed_but_the_primary_owner_stays() {
        // The creator, admin, becomes the primary owner of the new connection.
        var members = members(create("Members", directBroker(), null).id());
        // Adding a member answers 201, and changing its role answers 200.
        assertThat(members.addMember(new AddMemberRequest("bob", null, "USER")).getStatus()).isEqualTo(201);
        assertThat(members.updateMember("bob", new UpdateMemberRequest("OWNER")).getStatus()).isEqualTo(200);

        List<MemberResponse> listed = (List<MemberResponse>) members.getMembers().getEntity();
        // Members are listed with admin first, then the added user with the new OWNER role.
        assertThat(listed).extracting(MemberResponse::id).containsExactly("admin", "bob");
        assertThat(listed.get(1).roles()).extracting(MemberResponse.MemberRole::name).containsExactly("OWNER");
        // The primary owner can be neither re-roled nor removed; both attempts answer 409.
        assertThat(members.updateMember("admin", new UpdateMemberRequest("USER")).getStatus()).isEqualTo(409);
        assertThat(members.deleteMember("admin").getStatus()).isEqualTo(409);

        // Removing the added user leaves only the primary owner.
        assertThat(members.deleteMember("bob").getStatus()).isEqualTo(204);
        assertThat((List<MemberResponse>) members.getMembers().getEntity()).extracting(MemberResponse::id).containsExactly("admin");
    }

    @Test
    @SuppressWarnings("unchecked")
    void ownership_is_transferred_to_another_user() {
        var members = members(create("Transfer", directBroker(), null).id());
        // Transfers ownership to a user who was not yet a member; the transfer answers 204.
        assertThat(members.transferOwnership(new TransferOwnershipRequest("carol", null, "USER")).getStatus()).isEqualTo(204);

        List<MemberResponse> listed = (List<MemberResponse>) members.getMembers().getEntity();
        // After the transfer, the former primary owner stays on as USER and the new user is
        // PRIMARY_OWNER.
        assertThat(listed).extracting(m -> m.id() + "=" + m.roles().getFirst().name()).containsExactly("admin=USER", "carol=PRIMARY_OWNER");
    }

    @Test
    @SuppressWarnings("unchecked")
    void groups_are_attached_re_roled_and_detached() {
        var members = members(create("Groups", directBroker(), null).id());
        // A group is attached with 201 but re-roled with 204, where a user role change answers
        // 200. An unknown group answers 404.
        assertThat(members.addGroup(new AddGroupRequest("ops", "USER")).getStatus()).isEqualTo(201);
        assertThat(members.updateGroup("ops", new UpdateMemberRequest("OWNER")).getStatus()).isEqualTo(204);
        assertThat(members.updateGroup("unknown", new UpdateMemberRequest("OWNER")).getStatus()).isEqualTo(404);
        // The group's id and name are both ops here.
        assertThat((List<GroupMemberResponse>) members.getGroups().getEntity()).containsExactly(new GroupMemberResponse("ops", "ops", "OWNER"));

        assertThat(members.deleteGroup("ops").getStatus()).isEqualTo(204);
        assertThat((List<GroupMemberResponse>) members.getGroups().getEntity()).isEmpty();
    }

    @Test
    void the_cluster_is_described_through_a_saved_connection_or_a_registered_cluster() {
        String id = create("Describe", directBroker(), null).id();
        // A saved connection resolves to the test broker; the description shows the single node
        // and at least the two partitions of orders.
        DescribeClusterResponse viaConnection = (DescribeClusterResponse) explorer.describeCluster(new DescribeClusterRequest(null, id)).getEntity();
        assertThat(viaConnection.nodes()).hasSize(1);
        assertThat(viaConnection.totalPartitions()).isGreaterThanOrEqualTo(2);

        DescribeClusterResponse viaCluster = (DescribeClusterResponse) explorer.describeCluster(new DescribeClusterRequest("cluster-1", null)).getEntity();
        // The registered cluster reaches the same broker, so both descriptions report the same
        // cluster id.
        assertThat(viaCluster.clusterId()).isEqualTo(viaConnection.clusterId());
    }

    @Test
    void topics_are_listed_and_described() {
        // The name filter ORD matches orders despite the case difference. messageCount 5 adds up
        // the messages of both partitions.
        ListTopicsResponse topics = (ListTopicsResponse) explorer.listTopics(new ListTopicsRequest("cluster-1", null, "ORD"), 1, 10, "name", "asc").getEntity();
        assertThat(topics.data()).singleElement().satisfies(t -> {
            assertThat(t.name()).isEqualTo(TOPIC);
            assertThat(t.partitionCount()).isEqualTo(2);
            assertThat(t.messageCount()).isEqualTo(5L);
        });

        DescribeTopicResponse topic = (DescribeTopicResponse) explorer.describeTopic(new DescribeTopicRequest("cluster-1", null, TOPIC)).getEntity();
        // Every partition has an empty offline replica list, since its only replica is the running
        // node.
        assertThat(topic.partitions()).hasSize(2).allSatisfy(p -> assertThat(p.offline()).isEmpty());
        assertThat(topic.configs()).anySatisfy(c -> assertThat(c.name()).isEqualTo("cleanup.policy"));
        // An unknown topic answers 404.
        assertThat(explorer.describeTopic(new DescribeTopicRequest("cluster-1", null, "missing")).getStatus()).isEqualTo(404);
    }

    @Test
    void a_broker_is_described() {
        // Takes the id of the single node from the cluster description instead of assuming a
        // value.
        int brokerId = ((DescribeClusterResponse) explorer.describeCluster(new DescribeClusterRequest("cluster-1", null)).getEntity()).nodes().getFirst().id();
        DescribeBrokerResponse broker = (DescribeBrokerResponse) explorer.describeBroker(new DescribeBrokerRequest("cluster-1", null, brokerId)).getEntity();
        // In combined mode the one node is also the controller, and it leads both partitions of
        // orders.
        assertThat(broker.isController()).isTrue();
        assertThat(broker.leaderPartitions()).isGreaterThanOrEqualTo(2);
        assertThat(broker.logDirEntries()).isNotEmpty();
        assertThat(broker.configs()).anySatisfy(c -> assertThat(c.name()).isEqualTo("log.retention.hours"));
    }

    @Test
    void consumer_groups_are_listed_and_described_with_their_lag() {
        // Filters by the group name fragment bill and by topic orders, which leaves billing alone.
        ListConsumerGroupsResponse groups = (ListConsumerGroupsResponse) explorer
            .listConsumerGroups(new ListConsumerGroupsRequest("cluster-1", null, "bill", TOPIC), 1, 10, "name", "asc")
            .getEntity();
        assertThat(groups.data()).singleElement().satisfies(g -> {
            assertThat(g.groupId()).isEqualTo("billing");
            // totalLag 1 is the message k5, written after the commit.
            assertThat(g.totalLag()).isEqualTo(1);
            assertThat(g.numTopics()).isEqualTo(1);
        });

        DescribeConsumerGroupResponse group = (DescribeConsumerGroupResponse) explorer
            .describeConsumerGroup(new DescribeConsumerGroupRequest("cluster-1", null, "billing"))
            .getEntity();
        // The seeding consumer has closed, so the group has no members and its state is EMPTY.
        assertThat(group.state()).isEqualTo("EMPTY");
        // Each entry is committed/end per partition: partition 0 is 2/3 because k5 arrived after
        // the commit, and partition 1 is 2/2.
        assertThat(group.offsets()).extracting(o -> o.partition() + ":" + o.committedOffset() + "/" + o.endOffset()).containsExactly("0:2/3", "1:2/2");
        // A group that never existed answers 404.
        assertThat(explorer.describeConsumerGroup(new DescribeConsumerGroupRequest("cluster-1", null, "nobody")).getStatus()).isEqualTo(404);
    }

    @Test
    void messages_are_browsed_from_the_beginning_from_an_offset_and_by_key() {
        // OLDEST across both partitions returns all five keys.
        assertThat(keys(browse(OffsetMode.OLDEST, null, null, null))).containsExactly("k1", "k2", "k3", "k4", "k5");
        // Browses partition 0 from offset 1: offsets 1 and 2 hold k4 and k5, skipping k2 at offset
        // 0.
        assertThat(keys(browse(OffsetMode.SPECIFIC, 0, 1L, null))).containsExactly("k4", "k5");
        // With NEWEST, the key filter K3 still matches k3 alone.
        assertThat(keys(browse(OffsetMode.NEWEST, null, null, "K3"))).containsExactly("k3");
    }

    @Test
    void tailing_hands_over_the_messages_written_from_now_on() throws Exception {
        // Tails live for keys matching tail, with a limit of one message and 20 seconds.
        Response response = explorer.tailMessages(new BrowseMessagesRequest("cluster-1", null, "live", null, null, null, "tail", null), 1, 20);
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // The stream is written on another thread because write blocks until the tail ends.
        CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
            try {
                ((StreamingOutput) response.getEntity()).write(events);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Keeps producing until the tail ends, since only messages written after the tail starts
        // are handed over, and the test cannot see when that is.
        while (!writer.isDone()) {
            produce("live", "tail", "message-" + UUID.randomUUID(), 0);
            Thread.sleep(300);
        }
        // get() rethrows any failure of the writer.
        writer.get();
        // The first event is a data line holding the message JSON with its key.
        assertThat(events.toString(StandardCharsets.UTF_8)).startsWith("data: {").contains("\"key\":\"tail\"");
    }

    @Test
    void an_unknown_topic_or_partition_answers_its_error_before_any_stream_and_no_topic_is_created() {
        // An unknown topic answers 404 from both browse and tail, before any stream begins.
        var unknown = new BrowseMessagesRequest("cluster-1", null, "nowhere", null, null, null, null, null);
        assertThat(explorer.browseMessages(unknown, 10).getStatus()).isEqualTo(404);
        assertThat(explorer.tailMessages(unknown, 1, 1).getStatus()).isEqualTo(404);
        // live has one partition, so partition 3 answers 400 from both browse and tail.
        var noPartition = new BrowseMessagesRequest("cluster-1", null, "live", 3, null, null, null, null);
        assertThat(explorer.browseMessages(noPartition, 10).getStatus()).isEqualTo(400);
        assertThat(explorer.tailMessages(noPartition, 1, 1).getStatus()).isEqualTo(400);

        // Listing shows no nowhere topic, so the refused requests did not create it.
        ListTopicsResponse topics = (ListTopicsResponse) explorer.listTopics(new ListTopicsRequest("cluster-1", null, "nowhere"), 1, 10, "name", "asc").getEntity();
        assertThat(topics.data()).isEmpty();
    }

    private static BrowseMessagesResponse browse(OffsetMode mode, Integer partition, Long offset, String key) {
        // The limit of 10 is above the five messages in orders, so none is cut off.
        var request = new BrowseMessagesRequest("cluster-1", null, TOPIC, partition, mode, offset, key, null);
        Response response = explorer.browseMessages(request, 10);
        assertThat(response.getStatus()).isEqualTo(200);
        return (BrowseMessagesResponse) response.getEntity();
    }

    private static List<String> keys(BrowseMessagesResponse response) {
        // Sorted because messages come from two partitions whose relative order is not fixed.
        return response.data().stream().filter(m -> m.key().startsWith("k")).map(KafkaMessage::key).sorted().toList();
    }

    private static ConnectionResponse create(String name, ConnectionTargetDto target, ConnectionSecurity security) {
        // Every connection created by this helper must answer 201, so a failed creation stops the
        // test here.
        Response response = connections.createConnection(new CreateConnectionRequest(name, null, null, target, security));
        assertThat(response.getStatus()).isEqualTo(201);
        return (ConnectionResponse) response.getEntity();
    }

    private static ConnectionTargetDto directBroker() {
        // Only the last target field is set: the broker's bootstrap address.
        return new ConnectionTargetDto("DIRECT_BROKER", null, null, null, null, null, kafka.bootstrapServers());
    }

    private static KafkaExplorerConnectionMembersResource members(String connectionId) {
        // Sets connectionId as the path would.
        return resource(KafkaExplorerConnectionMembersResource.class, "connectionId", connectionId);
    }

    /** A resource built by the host's Spring context, with the one field Jersey would have set. */
    private static <T> T resource(Class<T> type, String field, Object value) {
        // createBean makes a new instance through the host server's bean factory, autowiring it;
        // the named field is then set by reflection.
        T resource = server.context().getAutowireCapableBeanFactory().createBean(type);
        if (field != null) {
            try {
                var declared = type.getDeclaredField(field);
                declared.setAccessible(true);
                declared.set(resource, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return resource;
    }

    /**
     * A fixed caller whose principal name is user; it holds the role ORGANIZATION:ADMIN only when
     * admin is true, and no other role.
     */
    private static SecurityContext caller(String user, boolean admin) {
        return new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return () -> user;
            }

            @Override
            public boolean isUserInRole(String role) {
                return admin && "ORGANIZATION:ADMIN".equals(role);
            }

            @Override
            public boolean isSecure() {
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                return BASIC_AUTH;
            }
        };
    }

    private static void produce(String topic, String key, String value, int partition) {
        // Opens a new producer per message; waiting on send's future means the broker has the
        // record before the method returns.
        try (var producer = new KafkaProducer<>(Map.<String, Object>of("bootstrap.servers", kafka.bootstrapServers()), new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic, partition, key, value)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
