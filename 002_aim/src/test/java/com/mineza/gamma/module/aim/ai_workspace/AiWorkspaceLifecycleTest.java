/*
 * Drives the workspace lifecycle jobs against one host server started for the class: create, name
 * checks, listing, update and delete, analytics and audit, deployment, models and providers,
 * connection settings, entrypoints and permissions. Every test creates its own workspace whose
 * name carries a random suffix, because the create job refuses a name already taken in the
 * environment. The random environment id is passed in the execution context and is also set on
 * GraviteeContext before every test, so both carry the same organization and environment.
 * Providers are written as JSON, parsed into the REST DTO and converted with toCore, the same path
 * a request body takes.
 */
package com.mineza.gamma.module.aim.ai_workspace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AddWorkspaceModelUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.AddWorkspaceModelsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspaceEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetWorkspaceConnectionSettingsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateAiWorkspaceEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateWorkspaceConnectionSettingsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateWorkspaceProviderUseCase;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.DeployAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListWorkspaceModelsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RemoveWorkspaceModelUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProviderDto;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNameTakenException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceListCriteria;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceNameVerification;
import com.mineza.gamma.module.aim.core.ai_workspace.model.BudgetPeriod;
import com.mineza.gamma.module.aim.core.ai_workspace.model.DefaultBudget;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.CreateAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.DeleteAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspaceAnalyticsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspacePermissionsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.GetAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListAiWorkspacesUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.SearchWorkspaceAuditUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateAiWorkspaceAnalyticsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateAiWorkspaceUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.VerifyAiWorkspaceNameUseCase;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.CreateAiWorkspaceRequest;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Workspace lifecycle jobs, taken from the host server's context (no locator of the module routes to them). */
class AiWorkspaceLifecycleTest {

    /**
     * Kept as its own constant because both CTX and the before-each hook need the same environment
     * id.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", ENV);
    private static final User ADMIN = new User.Admin("admin");
    /**
     * A plain Jackson mapper, used only to parse provider JSON into LlmProviderDto.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static HostServer server;

    @BeforeAll
    static void start() {
        // Started once for all tests, which stay apart by each working on its own workspace.
        server = HostServer.start(
            HostSettings.forTests()
        );
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void context() {
        // Runs before every test so that GraviteeContext names the same organization and
        // environment as CTX throughout the test.
        GraviteeContext.setCurrentOrganization("DEFAULT");
        GraviteeContext.setCurrentEnvironment(ENV);
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    private static String create(String name) {
        // Creates as the admin. The two-argument form lets the permission test create as a member
        // instead.
        return create(name, ADMIN);
    }

    private static String create(String name, User user) {
        // Every workspace starts at version 1.0, with a description built from its name, a Default
        // budget of 100 per month with no rate, and the single tag team.
        var request = new CreateAiWorkspaceRequest(name, "1.0", "about " + name, new DefaultBudget(100, BudgetPeriod.MONTH, null), List.of("team"));
        var created = bean(CreateAiWorkspaceUseCase.class).execute(new CreateAiWorkspaceUseCase.Input(CTX, user, request)).created();
        // The create job must also return its Default budget id. A blank id fails here, before any
        // caller uses the workspace.
        assertThat(created.defaultBudgetId()).isNotBlank();
        return created.id();
    }

    private static AiWorkspace get(String id) {
        // Throws AiWorkspaceNotFoundException for an id that no longer exists, which the delete
        // check relies on.
        return bean(GetAiWorkspaceUseCase.class).execute(new GetAiWorkspaceUseCase.Input(CTX, id)).aiWorkspace();
    }

    @Test
    void creates_verifies_lists_gets_updates_and_deletes_a_workspace() {
        // Six characters of a random UUID keep the name short but unique across runs. The stored
        // name is then read back and reused for the name checks.
        var id = create("Research " + UUID.randomUUID().toString().substring(0, 6));
        var name = get(id).name();

        assertThat(get(id)).satisfies(ws -> {
            assertThat(ws.version()).isEqualTo("1.0");
            assertThat(ws.tags()).containsExactly("team");
            // A freshly created workspace has never been deployed, so its state starts as
            // NEED_REDEPLOY.
            assertThat(ws.deploymentState()).isEqualTo("NEED_REDEPLOY");
        });
        // Verifying a taken name does not throw: it reports unavailable with the NAME_TAKEN
        // refusal. Creating with that name, by contrast, throws AiWorkspaceNameTakenException.
        var verification = bean(VerifyAiWorkspaceNameUseCase.class).execute(new VerifyAiWorkspaceNameUseCase.Input(CTX, name)).verification();
        assertThat(verification.available()).isFalse();
        assertThat(verification.refusal()).isEqualTo(AiWorkspaceNameVerification.Refusal.NAME_TAKEN);
        assertThat(bean(VerifyAiWorkspaceNameUseCase.class).execute(new VerifyAiWorkspaceNameUseCase.Input(CTX, "Free " + UUID.randomUUID())).verification().available())
            .isTrue();
        assertThatThrownBy(() -> create(name)).isInstanceOf(AiWorkspaceNameTakenException.class);

        // Lists page 0 with size 10, filtered by the workspace's name. Thanks to the random
        // suffix, only this workspace is expected to match.
        var page = bean(ListAiWorkspacesUseCase.class)
            .execute(new ListAiWorkspacesUseCase.Input(CTX, ADMIN, 0, 10, new AiWorkspaceListCriteria(name, null)))
            .aiWorkspaces();
        assertThat(page.getContent()).extracting(AiWorkspace::id).containsExactly(id);

        // The update replaces name, description, version and tags together. The name gets v2
        // appended, so it stays unique.
        var updated = bean(UpdateAiWorkspaceUseCase.class)
            .execute(new UpdateAiWorkspaceUseCase.Input(CTX, ADMIN, id, name + " v2", "new text", "2.0", List.of("a", "b")))
            .aiWorkspace();
        assertThat(updated.name()).isEqualTo(name + " v2");
        assertThat(get(id).description()).isEqualTo("new text");

        // After deletion the get job must throw rather than return an empty result.
        bean(DeleteAiWorkspaceUseCase.class).execute(new DeleteAiWorkspaceUseCase.Input(CTX, ADMIN, id));
        assertThatThrownBy(() -> get(id)).isInstanceOf(AiWorkspaceNotFoundException.class);
    }

    @Test
    void analytics_update_is_read_back_and_audited() {
        var id = create("Analytics " + UUID.randomUUID().toString().substring(0, 6));
        // The declared analytics is a new Analytics with enabled set to false. The read-back
        // compares the effective analytics to it with equals.
        var declared = new Analytics();
        declared.setEnabled(false);

        bean(UpdateAiWorkspaceAnalyticsUseCase.class).execute(new UpdateAiWorkspaceAnalyticsUseCase.Input(CTX, ADMIN, id, declared));

        assertThat(bean(GetAiWorkspaceAnalyticsUseCase.class).execute(new GetAiWorkspaceAnalyticsUseCase.Input(CTX, id)).analytics().effective())
            .isEqualTo(declared);
        // Searches this workspace's audit with no event filter and no date bounds, at page 1 with
        // size 10. Paging here starts at 1, while the list jobs above start at 0.
        var audits = bean(SearchWorkspaceAuditUseCase.class)
            .execute(new SearchWorkspaceAuditUseCase.Input(CTX, id, Set.of(), Optional.empty(), Optional.empty(), 1, 10))
            .page();
        // Exactly one entry is expected, and it records the analytics update as
        // API_PRODUCT_UPDATED. listEvents separately returns event types for the workspace, which
        // also include PLAN_CREATED.
        assertThat(audits.total()).isEqualTo(1);
        assertThat(audits.entries().getFirst().event()).isEqualTo("API_PRODUCT_UPDATED");
        assertThat(bean(SearchWorkspaceAuditUseCase.class).listEvents(id, CTX)).contains("API_PRODUCT_UPDATED", "PLAN_CREATED");
    }

    @Test
    void deploys_a_workspace_and_its_model_proxy() throws Exception {
        var id = create("Deployed " + UUID.randomUUID().toString().substring(0, 6));
        // Adds one provider with one model before deploying. The target is a loopback address, and
        // the test only deploys without sending any request through it.
        bean(AddWorkspaceModelUseCase.class).execute(new AddWorkspaceModelUseCase.Input(CTX, ADMIN, id, provider("Main", "http://127.0.0.1:9/v1", "model-a")));

        // The deploy job returns analytics holding a failure list. No failures, the DEPLOYED state
        // and needsDeploy turning false together show the deploy took effect.
        var analytics = bean(DeployAiWorkspaceUseCase.class).execute(new DeployAiWorkspaceUseCase.Input(CTX, ADMIN, id)).analytics();

        assertThat(analytics.failures()).isEmpty();
        assertThat(get(id).deploymentState()).isEqualTo("DEPLOYED");
        assertThat(bean(GetAiWorkspaceAnalyticsUseCase.class).execute(new GetAiWorkspaceAnalyticsUseCase.Input(CTX, id)).analytics().needsDeploy()).isFalse();
    }

    @Test
    void first_model_provisions_the_default_proxy_and_last_removal_deletes_it() throws Exception {
        var id = create("Models " + UUID.randomUUID().toString().substring(0, 6));
        // The kind field selects the inline provider variant. Its single model is priced 1.0 for
        // input and 2.0 for output.
        var provider = JSON.readValue(
            """
            {"kind":"inline","name":"Main","provider":"OPEN_AI","target":"http://127.0.0.1:9/v1",
             "authentication":{"type":"NONE"},"models":[{"name":"model-a","inputPrice":1.0,"outputPrice":2.0}]}
            """,
            LlmProviderDto.class
        ).toCore();

        bean(AddWorkspaceModelUseCase.class).execute(new AddWorkspaceModelUseCase.Input(CTX, ADMIN, id, provider));

        // Adding the first model gives the workspace exactly one asset id and a non-blank context
        // path.
        assertThat(get(id).assetIds()).hasSize(1);
        assertThat(get(id).contextPath()).isNotBlank();
        assertThat(bean(ListWorkspaceModelsUseCase.class).execute(new ListWorkspaceModelsUseCase.Input(CTX, id)).providers()).hasSize(1);

        // The model is removed by provider name and model name. Removing the last model leaves the
        // workspace with no asset ids.
        bean(RemoveWorkspaceModelUseCase.class).execute(new RemoveWorkspaceModelUseCase.Input(CTX, ADMIN, id, "Main", "model-a"));
        assertThat(get(id).assetIds()).isEmpty();
    }
    private static LlmProvider provider(String name, String target, String... models) throws Exception {
        // Builds one JSON model object per given name, each priced 1.0 input and 2.0 output, and
        // joins them with commas into the models array. Names are inserted as written, so they
        // must be plain JSON-safe text.
        var list = String.join(",", java.util.Arrays.stream(models).map(m -> "{\"name\":\"" + m + "\",\"inputPrice\":1.0,\"outputPrice\":2.0}").toList());
        // formatted fills in the name, the target and the joined model list, in that order.
        return JSON.readValue(
            """
            {"kind":"inline","name":"%s","provider":"OPEN_AI","target":"%s","authentication":{"type":"NONE"},"models":[%s]}
            """.formatted(name, target, list),
            LlmProviderDto.class
        ).toCore();
    }

    @Test
    void models_in_bulk_provider_update_connection_settings_and_entrypoints() throws Exception {
        var id = create("Proxy " + UUID.randomUUID().toString().substring(0, 6));

        // Two providers, each with one model, are added in a single call. The job returns the
        // workspace's whole provider list.
        var added = bean(AddWorkspaceModelsUseCase.class)
            .execute(new AddWorkspaceModelsUseCase.Input(CTX, ADMIN, id, List.of(provider("One", "http://127.0.0.1:9/v1", "m1"), provider("Two", "http://127.0.0.1:9/v1", "m2"))))
            .providers();
        assertThat(added).hasSize(2);
        // Replaces provider One, chosen by its name, with a copy whose target differs. The cast to
        // Inline holds only because every provider here came from inline JSON; any other kind
        // would throw ClassCastException inside anySatisfy.
        var updated = bean(UpdateWorkspaceProviderUseCase.class)
            .execute(new UpdateWorkspaceProviderUseCase.Input(CTX, ADMIN, id, "One", provider("One", "http://127.0.0.1:8/v2", "m1")))
            .providers();
        assertThat(updated).hasSize(2).anySatisfy(p -> assertThat(((LlmProvider.Inline) p).target()).isEqualTo("http://127.0.0.1:8/v2"));

        // Connection settings are a free-form nested map. The shared configuration read back must
        // hold the same http entry with readTimeout 5000.
        bean(UpdateWorkspaceConnectionSettingsUseCase.class)
            .execute(new UpdateWorkspaceConnectionSettingsUseCase.Input(CTX, ADMIN, id, Map.of("http", Map.of("readTimeout", 5000))));
        assertThat(bean(GetWorkspaceConnectionSettingsUseCase.class).execute(new GetWorkspaceConnectionSettingsUseCase.Input(CTX, id)).connectionSettings().sharedConfiguration())
            .containsEntry("http", Map.of("readTimeout", 5000));

        // A newly created workspace is expected to already have at least one entrypoint path.
        var entrypoints = bean(GetAiWorkspaceEntrypointsUseCase.class).execute(new GetAiWorkspaceEntrypointsUseCase.Input(CTX, id));
        assertThat(entrypoints.entrypointConfig().paths()).isNotEmpty();
        // Keeps the paths, flips trackTokensInStream and sets injectTokenUsageHeaders to true.
        // Flipping the stream flag proves a real change was stored, whatever its starting value.
        var changed = new LlmEntrypointConfig(entrypoints.entrypointConfig().paths(), !entrypoints.entrypointConfig().trackTokensInStream(), true);
        var written = bean(UpdateAiWorkspaceEntrypointsUseCase.class).execute(new UpdateAiWorkspaceEntrypointsUseCase.Input(CTX, ADMIN, id, changed));
        assertThat(written.entrypointConfig().injectTokenUsageHeaders()).isTrue();
        assertThat(bean(GetAiWorkspaceEntrypointsUseCase.class).execute(new GetAiWorkspaceEntrypointsUseCase.Input(CTX, id)).entrypointConfig().trackTokensInStream())
            .isEqualTo(changed.trackTokensInStream());
    }

    @Test
    void permissions_are_every_right_for_admins_and_the_owner_and_none_for_others() {
        // The workspace is created by a member, not the admin, so that member becomes its owner.
        var id = create("Owned " + UUID.randomUUID().toString().substring(0, 6), new User.Member("alice"));
        var permissions = bean(GetAiWorkspacePermissionsUseCase.class);

        // The owner gets CRUD on exactly DEFINITION, PLAN and USER. The admin has at least
        // DEFINITION CRUD, and a member who is neither owner nor admin gets an empty map.
        assertThat(permissions.execute(new GetAiWorkspacePermissionsUseCase.Input(CTX, new User.Member("alice"), id)).permissions())
            .containsOnly(Map.entry("DEFINITION", "CRUD"), Map.entry("PLAN", "CRUD"), Map.entry("USER", "CRUD"));
        assertThat(permissions.execute(new GetAiWorkspacePermissionsUseCase.Input(CTX, ADMIN, id)).permissions()).containsEntry("DEFINITION", "CRUD");
        assertThat(permissions.execute(new GetAiWorkspacePermissionsUseCase.Input(CTX, new User.Member("bob"), id)).permissions()).isEmpty();
    }
}
