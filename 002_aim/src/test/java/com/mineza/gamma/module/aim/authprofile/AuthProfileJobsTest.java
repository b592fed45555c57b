package com.mineza.gamma.module.aim.authprofile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialManagementNotAllowedException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialOwnerNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialStillReferencedException;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialActor;
import com.mineza.gamma.module.aim.core.authprofile.model.RequestedOwner;
import com.mineza.gamma.module.aim.core.authprofile.use_case.CreateAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.DeleteAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetAuthProfileUsagesUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetCredentialGatewaySyncUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.ListAuthProfilesUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.PublishAuthProfilesToGatewayUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.TestCredentialReplacementUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.UpdateAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderVisibility;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.infra.initializer.AuthProfileGatewaySweep;
import com.mineza.gamma.module.aim.infra.initializer.AuthProfileGatewaySyncInitializer;
import com.mineza.gamma.module.aim.infra.initializer.AuthProfileGatewaySyncScheduler;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.llm.LlmProviderServer;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.repository.management.api.EnvironmentRepository;
import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The auth-profile jobs, taken from the host server's context (the module's root resource waits for other areas). */
class AuthProfileJobsTest {

    private static final String ORG = "DEFAULT";
    private static final String ENV = "env-" + UUID.randomUUID();
    private static final CredentialActor OWNER = new CredentialActor("alice", false);
    private static final String SERVICE_ACCOUNT_KEY =
        "{\"type\":\"service_account\",\"client_email\":\"bot@project.iam.gserviceaccount.com\"," +
        "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\nMIIB\\n-----END PRIVATE KEY-----\\n\",\"token_uri\":\"https://oauth2.googleapis.com/token\"}";

    private static HostServer server;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests()
            .withProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", true));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    private static AuthProfile createApiKey(String name, String secret) {
        return bean(CreateAuthProfileUseCase.class)
            .execute(new CreateAuthProfileUseCase.Input(ORG, ENV, name, AuthProfileStrategy.API_KEY,
                new AuthProfileCredentials.ApiKey("X-Api-Key", secret), OWNER.userId(), null, null, null, null))
            .profile();
    }

    @Test
    void created_api_key_is_stored_encrypted() {
        AuthProfile created = createApiKey("  OpenAI key ", "sk-secret-1");
        assertThat(created.name()).isEqualTo("OpenAI key");
        assertThat(created.owner()).isEqualTo("alice");
        String stored = server.context().getBean("aimJdbcTemplate", JdbcTemplate.class).queryForObject(
            "SELECT encrypted_credentials FROM aim_auth_profiles WHERE id = ? AND environment_id = ?", String.class, created.id().toString(), ENV);
        assertThat(stored).isNotBlank().doesNotContain("sk-secret-1");
    }

    @Test
    void created_service_account_is_bound_to_a_service_that_accepts_it() {
        AuthProfile created = bean(CreateAuthProfileUseCase.class)
            .execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "vertex", AuthProfileStrategy.SERVICE_ACCOUNT,
                new AuthProfileCredentials.ServiceAccount(SERVICE_ACCOUNT_KEY), OWNER.userId(), null, null, null, "gemini-enterprise-agent-platform"))
            .profile();
        assertThat(created.serviceId()).isEqualTo("gemini-enterprise-agent-platform");

        assertThatThrownBy(() -> bean(CreateAuthProfileUseCase.class)
            .execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "vertex", AuthProfileStrategy.SERVICE_ACCOUNT,
                new AuthProfileCredentials.ServiceAccount(SERVICE_ACCOUNT_KEY), OWNER.userId(), null, null, null, "custom")))
            .isInstanceOf(ValidationDomainException.class);
    }

    @Test
    void created_on_someone_elses_behalf_is_owned_by_them() {
        var user = new NewExternalUserEntity();
        user.setSource("memory");
        user.setSourceId("bob-" + UUID.randomUUID());
        user.setFirstname("Bob");
        String bob = bean(UserService.class).create(new ExecutionContext(ORG, ENV), user, false).getId();
        var create = bean(CreateAuthProfileUseCase.class);
        AuthProfile created = create
            .execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "for bob", AuthProfileStrategy.BEARER, new AuthProfileCredentials.Bearer("t0k3n"),
                OWNER.userId(), RequestedOwner.of(bob, null), null, null, null))
            .profile();
        assertThat(created.owner()).isEqualTo(bob);
        assertThat(created.isManageableBy(OWNER)).isFalse();
        assertThatThrownBy(() -> create.execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "for nobody", AuthProfileStrategy.BEARER,
            new AuthProfileCredentials.Bearer("t0k3n"), OWNER.userId(), RequestedOwner.of("nobody", null), null, null, null)))
            .isInstanceOf(CredentialOwnerNotFoundException.class);
    }

    @Test
    void invalid_credentials_are_refused_before_anything_is_stored() {
        var create = bean(CreateAuthProfileUseCase.class);
        assertThatThrownBy(() -> create.execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "bad header", AuthProfileStrategy.API_KEY,
            new AuthProfileCredentials.ApiKey("Content-Length", "v"), "alice", null, null, null, null)))
            .isInstanceOfSatisfying(ValidationDomainException.class, e -> assertThat(e.getId()).isEqualTo("credential.headerName.invalid"));
        assertThatThrownBy(() -> create.execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "bad kind", AuthProfileStrategy.BEARER,
            new AuthProfileCredentials.Basic("u", "p"), "alice", null, null, null, null)))
            .isInstanceOfSatisfying(ValidationDomainException.class, e -> assertThat(e.getId()).isEqualTo("credential.credentials.invalid"));
        assertThatThrownBy(() -> create.execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "expired", AuthProfileStrategy.BEARER,
            new AuthProfileCredentials.Bearer("t"), "alice", null, Instant.now().minusSeconds(60), null, null)))
            .isInstanceOfSatisfying(ValidationDomainException.class, e -> assertThat(e.getId()).isEqualTo("credential.expiresAt.invalid"));
        assertThat(bean(ListAuthProfilesUseCase.class).execute(new ListAuthProfilesUseCase.Input(ENV, "bad", 1, 10)).page().totalElements()).isZero();
    }

    @Test
    void list_filters_by_name_and_pages() {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        createApiKey("list " + tag + " a", "k1");
        createApiKey("list " + tag + " b", "k2");
        var page = bean(ListAuthProfilesUseCase.class).execute(new ListAuthProfilesUseCase.Input(ENV, tag.toUpperCase(), 1, 1)).page();
        assertThat(page.totalElements()).isEqualTo(2);
        assertThat(page.content()).extracting(AuthProfile::name).containsExactly("list " + tag + " a");
    }

    @Test
    void get_decrypts_the_non_secret_credential_context() {
        AuthProfile created = createApiKey("get", "sk-secret-2");
        var out = bean(GetAuthProfileUseCase.class).execute(new GetAuthProfileUseCase.Input(ENV, created.id()));
        assertThat(out.credentialContext().headerName()).isEqualTo("X-Api-Key");
        assertThat(out.profile().isManageableBy(OWNER)).isTrue();
        assertThatThrownBy(() -> bean(GetAuthProfileUseCase.class).execute(new GetAuthProfileUseCase.Input("env-other", created.id())))
            .isInstanceOf(AuthProfileNotFoundException.class);
    }

    @Test
    void update_renames_and_rotates_for_the_owner_only() {
        AuthProfile created = createApiKey("before", "k");
        var update = bean(UpdateAuthProfileUseCase.class);
        var out = update.execute(UpdateAuthProfileUseCase.Input.builder().organizationId(ORG).environmentId(ENV).actor(OWNER).id(created.id())
            .name("after").credentials(new AuthProfileCredentials.ApiKey("X-Api-Key", "k2")).build());
        assertThat(out.profile().name()).isEqualTo("after");
        assertThat(out.profile().credentialsRotatedAt()).isNotNull();
        assertThat(out.propagation().failed()).isEmpty();

        assertThatThrownBy(() -> update.execute(UpdateAuthProfileUseCase.Input.builder().organizationId(ORG).environmentId(ENV)
            .actor(new CredentialActor("mallory", false)).id(created.id()).name("stolen").build()))
            .isInstanceOf(CredentialManagementNotAllowedException.class);
    }

    @Test
    void usages_list_the_workflow_tools_and_delete_waits_until_none_is_left() {
        AuthProfile created = createApiKey("used", "k");
        UUID toolId = UUID.randomUUID();
        Instant now = Instant.now();
        var tools = bean(WorkflowToolRepository.class);
        tools.save(WorkflowTool.builder().id(toolId).environmentId(ENV).entityId("trip-" + toolId).name("Trip planner").status(WorkflowToolStatus.DRAFT)
            .sourceAuth(List.of(new WorkflowSourceAuth("flights", null, created.id()))).createdAt(now).updatedAt(now).build());

        var usages = bean(GetAuthProfileUsagesUseCase.class).execute(new GetAuthProfileUsagesUseCase.Input(ENV, created.id())).usages();
        assertThat(usages).singleElement().satisfies(u -> {
            assertThat(u.name()).isEqualTo("Trip planner");
            assertThat(u.credentialIsSnapshotted()).isTrue();
        });

        var delete = bean(DeleteAuthProfileUseCase.class);
        assertThatThrownBy(() -> delete.execute(new DeleteAuthProfileUseCase.Input(ORG, ENV, created.id(), OWNER)))
            .isInstanceOf(CredentialStillReferencedException.class);
        tools.deleteById(ENV, toolId);
        delete.execute(new DeleteAuthProfileUseCase.Input(ORG, ENV, created.id(), OWNER));
        assertThatThrownBy(() -> bean(GetAuthProfileUseCase.class).execute(new GetAuthProfileUseCase.Input(ENV, created.id())))
            .isInstanceOf(AuthProfileNotFoundException.class);
    }

    @Test
    void a_replacement_credential_is_tested_against_the_provider_using_it() {
        AuthProfile created = bean(CreateAuthProfileUseCase.class)
            .execute(new CreateAuthProfileUseCase.Input(ORG, ENV, "llm key", AuthProfileStrategy.BEARER, new AuthProfileCredentials.Bearer("sk-old"),
                OWNER.userId(), null, null, null, null))
            .profile();
        try (LlmProviderServer llm = LlmProviderServer.start("sk-live", List.of("gpt-4o-mini"))) {
            Instant now = Instant.now();
            Provider provider = bean(ProviderRepository.class).save(new Provider(UUID.randomUUID(), ENV, "Local LLM", "local-" + created.id(),
                ProviderVisibility.EVERYONE, new ProviderConnection.OpenAiCompatible(llm.baseUrl(), null), created.id(), List.of(), OWNER.userId(), now, now));
            var test = bean(TestCredentialReplacementUseCase.class);

            var passed = test.execute(new TestCredentialReplacementUseCase.Input(ORG, ENV, OWNER, created.id(), provider.id(), new AuthProfileCredentials.Bearer("sk-live")));
            assertThat(passed.tested()).isTrue();
            assertThat(passed.passed()).isTrue();

            var refused = test.execute(new TestCredentialReplacementUseCase.Input(ORG, ENV, OWNER, created.id(), provider.id(), new AuthProfileCredentials.Bearer("sk-wrong")));
            assertThat(refused.passed()).isFalse();
            assertThat(refused.code()).isEqualTo("provider.credential.rejected");
        }
    }

    @Test
    void gateway_sync_is_off_without_the_licensed_llm_providers_feature() {
        assertThat(bean(GetCredentialGatewaySyncUseCase.class).execute().enabled()).isFalse();
    }

    @Test
    void gateway_sync_initializer_and_scheduler_stay_idle_without_the_licence() throws Exception {
        AtomicInteger sweeps = new AtomicInteger();
        var sweep = new AuthProfileGatewaySweep(bean(EnvironmentRepository.class), bean(PublishAuthProfilesToGatewayUseCase.class)) {
            @Override
            public SweepOutcome sweep() {
                sweeps.incrementAndGet();
                return super.sweep();
            }
        };
        var initializer = new AuthProfileGatewaySyncInitializer(sweep, null, bean(LicenseManager.class), true);
        assertThat(initializer.initialize()).isTrue();
        var scheduler = new AuthProfileGatewaySyncScheduler(initializer, Duration.ofMillis(20), true);
        scheduler.start();
        Thread.sleep(200);
        scheduler.stop();
        assertThat(sweeps).hasValue(0);
    }
}
