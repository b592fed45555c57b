/*
 * Runs the workspace budget and router jobs end to end against one host server, which is started
 * once for the class and closed after it. Each job is fetched as a bean from the server's context.
 * Each test builds its own workspace through the writer ports, so tests share the server and the
 * execution context but never a workspace. The budget test runs create, list, update and delete in
 * that order, because each later assertion depends on the Gold budget made first. The router tests
 * either write a definition and read it back, or check that each bad definition is refused with
 * its own exception.
 */
package com.mineza.gamma.module.aim.ai_workspace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.BudgetOwnedPolicyException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.LastBudgetDeletionException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.RouterPolicyNotInstalledException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.RouterPolicyPhaseException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.Budget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultBudget;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RequestRate;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterPolicyStep;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.BudgetApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.CreateBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.DeleteBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceRouterUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListBudgetsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateWorkspaceRouterUseCase;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.settings.use_case.GetModuleSettingsUseCase;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workspace jobs, taken from the host server's context: no locator of the module routes to them. */
class AiWorkspaceJobsTest {

    /**
     * The environment id carries a random UUID, so each run of the class writes into an
     * environment of its own. Every job in this class receives this same context.
     */
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", "env-" + UUID.randomUUID());
    /**
     * One admin user makes every call here, so no assertion in this class depends on per-member
     * rights.
     */
    private static final User ADMIN = new User.Admin("admin");

    /**
     * Shared by all tests. It is only set between start and stop.
     */
    private static HostServer server;

    /**
     * Runs once before any test, because every bean lookup needs a live server context.
     */
    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Looks up a job or port of the given type in the running server's context. Calling it before
     * start dereferences a null server and throws NullPointerException.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    /** A workspace with its Default budget, made through the writer ports the create job uses. */
    private static String workspace(String name) {
        // The writer port returns the new workspace id, which the budget writer then needs. The
        // Default budget is always cost 100 per month, with no request rate and an empty router,
        // which is why later listings begin with Default at 100.
        var id = bean(AiWorkspaceApimWriterPort.class).createAiWorkspace(name, "d", "1.0", List.of(), CTX, "admin");
        bean(BudgetApimWriterPort.class).createDefaultBudgetPlan(id, new DefaultBudget(100, BudgetPeriod.MONTH, null), RouterDefinition.empty(), CTX, "admin");
        return id;
    }

    private static List<Budget> budgets(String workspaceId) {
        // Reads only page 0 with size 10. That is enough for the at most two budgets any test here
        // creates.
        return bean(ListBudgetsUseCase.class).execute(new ListBudgetsUseCase.Input(CTX, ADMIN, workspaceId, 0, 10)).budgets().getContent();
    }

    @Test
    void budgets_are_created_listed_updated_and_deleted() {
        var ws = workspace("Budgets");
        var rate = new RequestRate(10, 1, TimeUnit.MINUTES);
        // Gold gets cost 500 per week and a rate of 10 requests per 1 minute. A newly created
        // budget is expected to come back already PUBLISHED.
        var gold = bean(CreateBudgetUseCase.class)
            .execute(new CreateBudgetUseCase.Input(CTX, ADMIN, ws, "Gold", 500, BudgetPeriod.WEEK, rate))
            .budget();
        assertThat(gold.status()).isEqualTo("PUBLISHED");
        // containsExactly also fixes the order: Default, made with the workspace, lists before
        // Gold, and its request rate stays null.
        assertThat(budgets(ws)).extracting(Budget::name, Budget::costBudget, Budget::period, Budget::requestRate)
            .containsExactly(
                org.assertj.core.groups.Tuple.tuple("Default", 100L, BudgetPeriod.MONTH, null),
                org.assertj.core.groups.Tuple.tuple("Gold", 500L, BudgetPeriod.WEEK, rate)
            );

        // The update replaces every field: Gold becomes Platinum, cost goes from 500 to 700, the
        // period becomes DAY, and the rate is cleared by passing null. The id stays the same.
        bean(UpdateBudgetUseCase.class).execute(new UpdateBudgetUseCase.Input(CTX, ADMIN, ws, gold.id(), "Platinum", 700, BudgetPeriod.DAY, null));
        // Index 1 is the second listed budget, so this relies on Default staying first after the
        // update.
        assertThat(budgets(ws).get(1)).isEqualTo(new Budget(gold.id(), "Platinum", "PUBLISHED", 700L, BudgetPeriod.DAY, null));

        // Deleting Platinum leaves only Default. The delete job must then refuse to remove that
        // last budget with LastBudgetDeletionException.
        bean(DeleteBudgetUseCase.class).execute(new DeleteBudgetUseCase.Input(CTX, ADMIN, ws, gold.id()));
        var left = budgets(ws);
        assertThat(left).extracting(Budget::name).containsExactly("Default");
        assertThatThrownBy(() -> bean(DeleteBudgetUseCase.class).execute(new DeleteBudgetUseCase.Input(CTX, ADMIN, ws, left.getFirst().id())))
            .isInstanceOf(LastBudgetDeletionException.class);
    }

    @Test
    void router_is_written_on_every_budget_and_read_back() {
        var ws = workspace("Router");
        bean(CreateBudgetUseCase.class).execute(new CreateBudgetUseCase.Input(CTX, ADMIN, ws, "Gold", 500, BudgetPeriod.WEEK, null));
        // The router has one enabled ai-routing step in its first list and nothing in its second
        // list. The step's configuration is carried as a raw JSON string.
        var router = new RouterDefinition(List.of(new RouterPolicyStep("ai-routing", "Route", "{\"model\":\"m\"}", true, null)), List.of());

        // The workspace now has two budgets, Default and Gold. The update returns both the stored
        // router and its divergences, and this test expects none.
        var written = bean(UpdateWorkspaceRouterUseCase.class).execute(new UpdateWorkspaceRouterUseCase.Input(CTX, ADMIN, ws, router)).router();

        assertThat(written.router()).isEqualTo(router);
        assertThat(written.divergences()).isEmpty();
        // Reading back through the separate get job checks what was persisted, not only what the
        // update returned.
        assertThat(bean(GetWorkspaceRouterUseCase.class).execute(new GetWorkspaceRouterUseCase.Input(CTX, ADMIN, ws)).router().router()).isEqualTo(router);
        // the budget's cost limit stays in front of the router
        assertThat(budgets(ws)).extracting(Budget::costBudget).containsExactly(100L, 500L);
    }

    @Test
    void router_refuses_budget_policies_unknown_policies_and_wrong_phases() {
        var ws = workspace("Refusals");
        var update = bean(UpdateWorkspaceRouterUseCase.class);
        // Each step breaks a different rule. cost-ratelimit is a budget-owned policy, and
        // no-such-policy names a policy that is not installed. ai-routing is accepted in the first
        // list but refused in the second.
        RouterPolicyStep costLimit = new RouterPolicyStep("cost-ratelimit", null, "{}", true, null);
        RouterPolicyStep unknown = new RouterPolicyStep("no-such-policy", null, "{}", true, null);
        RouterPolicyStep routing = new RouterPolicyStep("ai-routing", null, "{}", true, null);

        // Each definition holds one offending step, so each exception type is tied to exactly one
        // rule.
        assertThatThrownBy(() -> update.execute(new UpdateWorkspaceRouterUseCase.Input(CTX, ADMIN, ws, new RouterDefinition(List.of(costLimit), List.of()))))
            .isInstanceOf(BudgetOwnedPolicyException.class);
        assertThatThrownBy(() -> update.execute(new UpdateWorkspaceRouterUseCase.Input(CTX, ADMIN, ws, new RouterDefinition(List.of(unknown), List.of()))))
            .isInstanceOf(RouterPolicyNotInstalledException.class);
        assertThatThrownBy(() -> update.execute(new UpdateWorkspaceRouterUseCase.Input(CTX, ADMIN, ws, new RouterDefinition(List.of(), List.of(routing)))))
            .isInstanceOf(RouterPolicyPhaseException.class);
    }

    @Test
    void module_settings_list_no_feature_without_a_licence() {
        // The host starts with test settings, so the settings job is expected to report an empty
        // feature list.
        assertThat(bean(GetModuleSettingsUseCase.class).execute().features()).isEmpty();
    }
}
