/*
 * Runs the workspace member and spend use cases against one host server started for the whole
 * class, fetching each use case as a bean from its context. Helpers create a user, create a
 * workspace with a default budget of 100 per month, and read back the default budget and the
 * member list. Each test builds its own workspace, so tests share no members. The tests cover
 * adding, listing, key reveal, duplicate rejection, budget reassignment and removal; adding a
 * member from an identity provider reference; usage and spend ranking over two members; and the
 * spend CSV produced by the REST resource.
 */
package com.mineza.gamma.module.aim.ai_workspace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserAlreadyInWorkspaceException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserReferenceNotResolvableException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultBudget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserStatus;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AddWorkspaceUserUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AssignWorkspaceUserBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.CreateAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.CreateBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceUsersUsageUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListWorkspaceUsersUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RankWorkspaceMembersBySpendUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RemoveWorkspaceUserUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RevealWorkspaceUserApiKeyUseCase;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.CreateAiWorkspaceRequest;
import com.mineza.gamma.module.aim.rest.resource.AiWorkspaceSpendResource;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryIdentityService;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.StreamingOutput;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The members and spend jobs of a workspace, taken from the host server's context (no locator routes to them). */
class AiWorkspaceMembersTest {

    /**
     * A random environment id per run keeps this class's data apart from other data on the same
     * server.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    private static final User ADMIN = new User.Admin("admin");

    private static HostServer server;

    @BeforeAll
    static void start() {
        // Started once and closed in stop after every test, so all tests share one context and
        // must not depend on each other's data.
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void context() {
        // Services read the current organization and environment from this static context, so it
        // is set to match CTX before each test.
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    private static String user(String name) {
        var user = new NewExternalUserEntity();
        user.setFirstname(name);
        user.setLastname("Doe");
        user.setEmail(name + "@example.com");
        user.setSource("memory");
        // The random source id makes each call a distinct external user, even when first names
        // repeat.
        user.setSourceId(name + "-" + UUID.randomUUID());
        // Returns the new platform user id, which the add use case takes.
        return bean(UserService.class).create(CTX, user, true).getId();
    }

    private static String workspace() {
        // The workspace gets a default budget of 100 per MONTH and a random name, so names never
        // clash between tests.
        var request = new CreateAiWorkspaceRequest("Members " + UUID.randomUUID(), "1.0", null, new DefaultBudget(100, BudgetPeriod.MONTH, null), List.of());
        return bean(CreateAiWorkspaceUseCase.class).execute(new CreateAiWorkspaceUseCase.Input(CTX, ADMIN, request)).created().id();
    }

    private static String defaultBudget(String ws) {
        // Takes the first budget on the first page of ten. The first test calls this after
        // creating Gold, so it relies on the listing putting the default budget first.
        return bean(com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListBudgetsUseCase.class)
            .execute(new com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListBudgetsUseCase.Input(CTX, ADMIN, ws, 0, 10))
            .budgets()
            .getContent()
            .getFirst()
            .id();
    }

    private static List<WorkspaceUser> members(String ws) {
        return bean(ListWorkspaceUsersUseCase.class).execute(new ListWorkspaceUsersUseCase.Input(CTX, ws, 1, 10)).users();
    }

    @Test
    void a_member_is_added_listed_keyed_moved_and_removed() {
        var ws = workspace();
        var alice = user("alice");
        // A second budget of 500 per WEEK, which the member is moved to later.
        var gold = bean(CreateBudgetUseCase.class).execute(new CreateBudgetUseCase.Input(CTX, ADMIN, ws, "Gold", 500, BudgetPeriod.WEEK, null)).budget();

        // Added by user id, with no identity reference.
        var added = bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, alice, null, defaultBudget(ws))).user();

        assertThat(added.status()).isEqualTo(WorkspaceUserStatus.ACTIVE);
        assertThat(members(ws)).extracting(WorkspaceUser::userId).containsExactly(alice);
        // Adding a member creates a subscription whose API key can be revealed through its id.
        assertThat(bean(RevealWorkspaceUserApiKeyUseCase.class).execute(new RevealWorkspaceUserApiKeyUseCase.Input(CTX, ADMIN, ws, added.subscriptionId())).apiKey())
            .isNotBlank();
        // Adding the same user again fails, even with a different budget.
        assertThatThrownBy(() -> bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, alice, null, gold.id())))
            .isInstanceOf(UserAlreadyInWorkspaceException.class);

        // The budget reassignment must show up in the member list.
        bean(AssignWorkspaceUserBudgetUseCase.class).execute(new AssignWorkspaceUserBudgetUseCase.Input(CTX, ADMIN, ws, added.subscriptionId(), gold.id()));
        assertThat(members(ws)).extracting(WorkspaceUser::budgetId).containsExactly(gold.id());

        bean(RemoveWorkspaceUserUseCase.class).execute(new RemoveWorkspaceUserUseCase.Input(CTX, ADMIN, ws, added.subscriptionId()));
        assertThat(members(ws)).isEmpty();
    }

    @Test
    void a_member_found_by_identity_reference_is_provisioned_once() {
        var ws = workspace();
        var reference = "ref-" + UUID.randomUUID();
        // Registers a user in the in-memory identity service under the reference, without creating
        // a platform user.
        bean(InMemoryIdentityService.class)
            .add(new io.gravitee.rest.api.model.providers.User(reference, "ldap", "uid-" + reference, "Bob", "Ray", "bob@example.com", null));

        // Added by reference only; the use case resolves it and creates the platform user, whose
        // email comes from the identity entry.
        var added = bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, null, reference, defaultBudget(ws))).user();

        assertThat(bean(UserService.class).findById(CTX, added.userId()).getEmail()).isEqualTo("bob@example.com");
        // A reference the identity service does not know fails to resolve.
        assertThatThrownBy(() -> bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, null, "unknown-ref", defaultBudget(ws))))
            .isInstanceOf(UserReferenceNotResolvableException.class);
    }

    @Test
    void usage_and_spend_ranking_cover_every_member() {
        var ws = workspace();
        var budget = defaultBudget(ws);
        var first = bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, user("carol"), null, budget)).user();
        var second = bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, user("dan"), null, budget)).user();

        var usage = bean(GetWorkspaceUsersUsageUseCase.class).execute(new GetWorkspaceUsersUsageUseCase.Input(CTX, ADMIN, ws, 1, 10));
        // The usage view reports a 30-day window and a spend entry for each member application,
        // both of them and no others.
        assertThat(usage.windowDays()).isEqualTo(30);
        assertThat(usage.budgetSpendByApplicationId()).containsOnlyKeys(first.applicationId(), second.applicationId());

        var ranking = bean(RankWorkspaceMembersBySpendUseCase.class)
            .execute(new RankWorkspaceMembersBySpendUseCase.Input(CTX, ADMIN, ws, Instant.now().minusSeconds(3600), Instant.now(), 1, 10));
        assertThat(ranking.total()).isEqualTo(2);
        assertThat(ranking.members()).extracting(RankWorkspaceMembersBySpendUseCase.MemberSpend::applicationId)
            .containsExactlyInAnyOrder(first.applicationId(), second.applicationId());
        assertThat(ranking.budgets()).singleElement().satisfies(spend -> assertThat(spend.members()).isEqualTo(2));
    }

    @Test
    void spend_export_is_a_csv_row_per_member() throws Exception {
        var ws = workspace();
        bean(AddWorkspaceUserUseCase.class).execute(new AddWorkspaceUserUseCase.Input(CTX, ADMIN, ws, user("erin"), null, defaultBudget(ws)));
        // The resource as the container builds it: injected from the context, with the caller's security context.
        var resource = server.context().getAutowireCapableBeanFactory().createBean(AiWorkspaceSpendResource.class);
        // The resource's security context field is set by reflection, as the container would
        // inject it, with a principal named admin that holds every role.
        var field = AiWorkspaceSpendResource.class.getDeclaredField("securityContext");
        field.setAccessible(true);
        field.set(resource, new SecurityContext() {
            public Principal getUserPrincipal() {
                return () -> "admin";
            }

            public boolean isUserInRole(String role) {
                return true;
            }

            public boolean isSecure() {
                return false;
            }

            public String getAuthenticationScheme() {
                return "BASIC";
            }
        });

        var response = resource.exportMemberSpend(ws, null, null);
        // The response entity streams the CSV into this buffer.
        var csv = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(csv);

        assertThat(response.getStatus()).isEqualTo(200);
        // A section line, then the column header, then one row for erin. The row's name is first
        // name plus last name, and its counts and spend are zero because no traffic was sent.
        assertThat(csv.toString(StandardCharsets.UTF_8).lines().toList()).containsExactly("Users", "Name,Requests,Tokens,Spend (USD)", "erin Doe,0,0,0.000000");
    }
}
