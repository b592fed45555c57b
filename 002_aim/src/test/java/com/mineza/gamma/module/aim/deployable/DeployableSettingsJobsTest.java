/*
 * Exercises the deployable use cases of the AI module directly, fetching each one from the context
 * of a host server started once for the class and closed after it. At start-up, two users are
 * created through the user service. Their ids are shared by all tests, one as the primary owner
 * and one as the member to add. Every test works in one random environment. Where a test needs an
 * API, it uses a random API id for which no API was created, so tests do not see each other's
 * metadata or members. Small helpers wrap the metadata list, the create call, the member query and
 * the bean lookup that everything relies on.
 */
package com.mineza.gamma.module.aim.deployable;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.groups.Tuple.tuple;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableMetadataException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableRequestException;
import com.mineza.gamma.module.aim.core.deployable.model.BroadcastChannel;
import com.mineza.gamma.module.aim.core.deployable.model.BroadcastRecipientOption;
import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataFormat;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataQuery;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSort;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSource;
import com.mineza.gamma.module.aim.core.deployable.model.GroupOption;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UserOption;
import com.mineza.gamma.module.aim.core.deployable.use_case.AddDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.CreateDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableMembersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListApiRolesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListBroadcastRecipientsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListGroupsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.SearchDeployableUsersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.SendDeployableBroadcastUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.TransferOwnershipUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.SendBroadcastRequest;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryApiMetadataService;
import io.gravitee.apim.host.service.InMemoryGroupService;
import io.gravitee.apim.host.service.InMemoryMessageService;
import io.gravitee.rest.api.model.MetadataFormat;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Metadata, members, groups and broadcasts of a deployable, with beans taken from the host server's context. */
class DeployableSettingsJobsTest {

    /**
     * One random environment per class run; the default metadata, groups and users created here
     * are scoped to it, and the group test relies on that to see only its own group.
     */
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", "env-" + UUID.randomUUID());

    private static HostServer server;
    private static String owner;
    private static String bob;

    @BeforeAll
    static void start() {
        // Users are created only after the server is up, because user() fetches the user service
        // from the server's context.
        server = HostServer.start(HostSettings.forTests());
        owner = user("Ada", "Lovelace");
        bob = user("Bob", "Builder");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void metadata_is_created_listed_by_source_and_sort_updated_and_deleted() {
        // A bare random id stands for the API; the metadata use cases here are never given a
        // created API.
        String api = UUID.randomUUID().toString();
        // An environment default shows up in this API's list with its value only as defaultValue,
        // because the API never sets a value of its own.
        bean(InMemoryApiMetadataService.class).createDefault(CTX, "Support email", MetadataFormat.MAIL, "support@example.test");
        var created = bean(CreateDeployableMetadataUseCase.class)
            .execute(new CreateDeployableMetadataUseCase.Input(api, new CreateDeployableMetadataCommand("Team", DeployableMetadataFormat.STRING, "Platform"), CTX, owner))
            .metadata();
        // The update reuses the key returned by the create, so the entry keeps the key "team"
        // while its value changes from "Platform" to "AI".
        bean(UpdateDeployableMetadataUseCase.class)
            .execute(new UpdateDeployableMetadataUseCase.Input(api, new UpdateDeployableMetadataCommand(created.key(), "Team", DeployableMetadataFormat.STRING, "AI"), CTX, owner));

        // A null source lists both entries. Sorting by name puts "support-email", derived from
        // "Support email" by lowercasing and replacing the space with a hyphen, before "team". The
        // default entry has no API value, and the API entry has no default.
        var all = list(api, null, DeployableMetadataSort.NAME);
        assertThat(all.items()).extracting(DeployableMetadata::key, DeployableMetadata::value, DeployableMetadata::defaultValue)
            .containsExactly(tuple("support-email", null, "support@example.test"), tuple("team", "AI", null));
        // Filtering on the API source drops the environment default and leaves only the entry
        // created for this API.
        assertThat(list(api, DeployableMetadataSource.API, null).items()).extracting(DeployableMetadata::key).containsExactly("team");

        // Deletion goes by key, after which the total of the filtered page drops to zero.
        bean(DeleteDeployableMetadataUseCase.class).execute(new DeleteDeployableMetadataUseCase.Input(api, "team", CTX, owner));
        assertThat(list(api, DeployableMetadataSource.API, null).total()).isZero();
    }

    @Test
    void metadata_values_must_fit_their_format_and_names_their_keys() {
        String api = UUID.randomUUID().toString();
        // Values are checked against their format on create: free text is not a date, and a
        // placeholder expression is not accepted as a number.
        assertThatThrownBy(() -> create(api, "Launch", DeployableMetadataFormat.DATE, "next tuesday")).isInstanceOf(InvalidDeployableMetadataException.class);
        assertThatThrownBy(() -> create(api, "Count", DeployableMetadataFormat.NUMERIC, "${api.name}")).isInstanceOf(InvalidDeployableMetadataException.class);
        // A valid URL passes, and its entry takes the key "home-page".
        create(api, "Home page", DeployableMetadataFormat.URL, "https://example.test/home");
        // "home-page!" is expected to give the same key as the entry created from "Home page", so
        // the create is refused with a message naming the clash.
        assertThatThrownBy(() -> create(api, "home-page!", DeployableMetadataFormat.STRING, "x"))
            .isInstanceOf(InvalidDeployableMetadataException.class)
            .hasMessageContaining("same key");
    }

    @Test
    void members_are_added_updated_removed_and_the_ownership_transferred() {
        String api = UUID.randomUUID().toString();
        // The primary owner membership is written straight through the domain service with a null
        // audit actor, because no API was created that would have given this id one.
        bean(ApiPrimaryOwnerDomainService.class).createApiPrimaryOwnerMembership(api, PrimaryOwnerEntity.builder().id(owner).displayName("Ada Lovelace").type(PrimaryOwnerEntity.Type.USER).build(), new AuditInfo("DEFAULT", CTX.getEnvironmentId(), null));

        // The second user is added as USER and then raised to OWNER; the member list puts the
        // primary owner first and flags only that member.
        bean(AddDeployableMemberUseCase.class).execute(new AddDeployableMemberUseCase.Input(api, bob, "USER", CTX));
        bean(UpdateDeployableMemberUseCase.class).execute(new UpdateDeployableMemberUseCase.Input(api, bob, "OWNER", CTX));
        assertThat(members(api)).extracting(DeployableMember::displayName, DeployableMember::roleName, DeployableMember::primaryOwner)
            .containsExactly(tuple("Ada Lovelace", "PRIMARY_OWNER", true), tuple("Bob Builder", "OWNER", false));

        // After the transfer the second user is primary owner, and per the assertion the former
        // owner is left with USER, the last role argument.
        bean(TransferOwnershipUseCase.class).execute(new TransferOwnershipUseCase.Input(api, bob, null, "USER", "USER", CTX));
        assertThat(members(api)).extracting(DeployableMember::id, DeployableMember::roleName).containsExactly(tuple(bob, "PRIMARY_OWNER"), tuple(owner, "USER"));

        // Removing the former owner leaves only the new primary owner.
        bean(DeleteDeployableMemberUseCase.class).execute(new DeleteDeployableMemberUseCase.Input(api, owner, CTX));
        assertThat(members(api)).extracting(DeployableMember::id).containsExactly(bob);
        // The assignable roles are OWNER, USER and REVIEWER in that order; PRIMARY_OWNER is absent
        // because only a transfer gives it.
        assertThat(bean(ListApiRolesUseCase.class).execute(new ListApiRolesUseCase.Input("DEFAULT")).roles()).containsExactly("OWNER", "USER", "REVIEWER");
        // The text "build" matches only the second user's last name, so only that id comes back.
        assertThat(bean(SearchDeployableUsersUseCase.class).execute(new SearchDeployableUsersUseCase.Input(CTX, "build")).users()).extracting(UserOption::id).containsExactly(bob);
    }

    @Test
    void the_primary_owner_role_is_only_given_by_a_transfer() {
        // Adding a member straight as PRIMARY_OWNER is refused, and so is a transfer whose last
        // role argument is PRIMARY_OWNER; both throw the request exception for any API id.
        assertThatThrownBy(() -> bean(AddDeployableMemberUseCase.class).execute(new AddDeployableMemberUseCase.Input("api", bob, "PRIMARY_OWNER", CTX)))
            .isInstanceOf(InvalidDeployableRequestException.class);
        assertThatThrownBy(() -> bean(TransferOwnershipUseCase.class).execute(new TransferOwnershipUseCase.Input("api", bob, null, "USER", "PRIMARY_OWNER", CTX)))
            .isInstanceOf(InvalidDeployableRequestException.class);
    }

    @Test
    void groups_of_the_environment_are_listed() {
        // One group is created in this class's environment and one in another; the listing must
        // show only the first.
        bean(InMemoryGroupService.class).create(CTX, "Data scientists");
        bean(InMemoryGroupService.class).create(new ExecutionContext("DEFAULT", "elsewhere"), "Elsewhere");

        assertThat(bean(ListGroupsUseCase.class).execute(new ListGroupsUseCase.Input(CTX)).groups()).extracting(GroupOption::name).containsExactly("Data scientists");
    }

    @Test
    void a_broadcast_reaches_the_members_of_the_roles_or_the_url() throws Exception {
        String api = UUID.randomUUID().toString();
        // The REVIEWER membership makes the second user the only member a broadcast to that role
        // can reach.
        bean(AddDeployableMemberUseCase.class).execute(new AddDeployableMemberUseCase.Input(api, bob, "REVIEWER", CTX));
        // The recipient options include the subscribers target as well as the API roles.
        assertThat(bean(ListBroadcastRecipientsUseCase.class).execute(new ListBroadcastRecipientsUseCase.Input(CTX)).recipients())
            .extracting(BroadcastRecipientOption::name).contains("API_SUBSCRIBERS", "REVIEWER");

        // A portal broadcast to the REVIEWER role counts one recipient, and its text lands as a
        // message in that user's in-memory inbox.
        int portal = bean(SendDeployableBroadcastUseCase.class)
            .execute(new SendDeployableBroadcastUseCase.Input(api, new SendBroadcastRequest(BroadcastChannel.PORTAL, "Maintenance", "Down at noon", List.of("REVIEWER"), null, false, null), CTX))
            .recipientCount();
        assertThat(portal).isEqualTo(1);
        assertThat(bean(InMemoryMessageService.class).inbox(bob)).extracting(m -> m.getText()).containsExactly("Down at noon");

        AtomicReference<String> received = new AtomicReference<>();
        // A local server on a system-chosen port stands in for the HTTP broadcast target. It joins
        // the X-Team header and the body with a colon, so the header value "ai" and the body
        // "ping" give "ai:ping".
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("X-Team") + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 204 status with no response body, ending the exchange for
            // the broadcaster.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        try {
            String url = "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook";
            // An HTTP broadcast names no roles, and its single URL counts as one recipient; the
            // header map is sent along with the request.
            int http = bean(SendDeployableBroadcastUseCase.class)
                .execute(new SendDeployableBroadcastUseCase.Input(api, new SendBroadcastRequest(BroadcastChannel.HTTP, null, "ping", List.of(), url, false, Map.of("X-Team", "ai")), CTX))
                .recipientCount();
            assertThat(http).isEqualTo(1);
            assertThat(received.get()).isEqualTo("ai:ping");
        } finally {
            // The hook server is stopped even when an assertion fails, which frees its port.
            hook.stop(0);
        }
    }

    /**
     * Always asks for page 1 of 20 items with the owner as acting user; source and sort are passed
     * through as given, null included.
     */
    private static com.mineza.gamma.module.aim.core.identity.model.Page<DeployableMetadata> list(String api, DeployableMetadataSource source, DeployableMetadataSort sort) {
        return bean(GetDeployableMetadataUseCase.class).execute(new GetDeployableMetadataUseCase.Input(api, new DeployableMetadataQuery(1, 20, source, sort), CTX, owner)).page();
    }

    /**
     * Creates as the owner; validation exceptions reach the assertThatThrownBy callers as thrown.
     */
    private static void create(String api, String name, DeployableMetadataFormat format, String value) {
        bean(CreateDeployableMetadataUseCase.class).execute(new CreateDeployableMetadataUseCase.Input(api, new CreateDeployableMetadataCommand(name, format, value), CTX, owner));
    }

    private static List<DeployableMember> members(String api) {
        return bean(GetDeployableMembersUseCase.class).execute(new GetDeployableMembersUseCase.Input(api, CTX)).members();
    }

    /**
     * Creates an external user in this class's environment, with an email built from the
     * lowercased first name, and returns the generated id the tests use.
     */
    private static String user(String firstname, String lastname) {
        var user = new NewExternalUserEntity();
        user.setFirstname(firstname);
        user.setLastname(lastname);
        user.setEmail(firstname.toLowerCase() + "@example.test");
        return bean(UserService.class).create(CTX, user, false).getId();
    }

    /**
     * Every use case and in-memory service comes from the running server's context, so their state
     * is shared by all tests in the class.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }
}
