package com.mineza.gamma.module.aim.deployable;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.groups.Tuple.tuple;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDynamicPropertyProviderConfigException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDynamicPropertyProviderConfigCommand;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDynamicPropertyProviderConfigUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.PollDynamicPropertyProviderUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDynamicPropertyProviderConfigUseCase;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The dynamic property provider of an API: its settings (stored in PostgreSQL) and a poll transformed with Jolt. */
class DynamicPropertyJobsTest {

    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", "env-" + UUID.randomUUID());
    private static final String JOLT = "[{\"operation\":\"shift\",\"spec\":{\"regions\":{\"*\":{\"$\":\"[#2].key\",\"@\":\"[#2].value\"}}}}]";

    private static HostServer server;
    private static HttpServer proxy;
    private static final AtomicReference<String> requested = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            requested.set(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            byte[] body = "{\"regions\":{\"eu\":\"Frankfurt\",\"us\":\"Ohio\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        server = HostServer.start(HostSettings.forTests().withProperty(HostServer.MODULE_CONFIGURATIONS, DynamicPropertyWiring.unlessMounted()));
    }

    @AfterAll
    static void stop() {
        server.close();
        proxy.stop(0);
    }

    @Test
    void the_provider_settings_are_stored_and_a_poll_merges_the_transformed_properties() {
        String api = api();
        var saved = update(api, "0 */5 * * * *", "http://" + DynamicPropertyWiring.PROVIDER_HOST + "/config/regions").config();

        var stored = bean(GetDynamicPropertyProviderConfigUseCase.class).execute(new GetDynamicPropertyProviderConfigUseCase.Input(api)).config();
        assertThat(stored.cronSchedule()).isEqualTo("0 */5 * * * *");
        assertThat(stored.headers()).singleElement().satisfies(h -> assertThat(h.value()).isNotEqualTo("secret-token"));
        assertThat(server.context().getBean("aimJdbcTemplate", JdbcTemplate.class).queryForObject("SELECT enabled FROM aim_dynamic_property_providers WHERE api_id = ?", Boolean.class, api)).isTrue();
        assertThat(saved.enabled()).isTrue();

        var polled = bean(PollDynamicPropertyProviderUseCase.class).execute(new PollDynamicPropertyProviderUseCase.Input(api, CTX, "scheduler"));

        assertThat(polled.status()).isEqualTo(DynamicPropertyProviderConfig.PollStatus.SUCCESS);
        assertThat(requested.get()).isEqualTo("http://" + DynamicPropertyWiring.PROVIDER_HOST + "/config/regions secret-token");
        assertThat(bean(GetDeployablePropertiesUseCase.class).execute(new GetDeployablePropertiesUseCase.Input(api, CTX, "admin")).properties())
            .extracting(DeployableProperty::key, DeployableProperty::value, DeployableProperty::dynamic)
            .containsExactlyInAnyOrder(tuple("eu", "Frankfurt", true), tuple("us", "Ohio", true));
        var after = bean(GetDynamicPropertyProviderConfigUseCase.class).execute(new GetDynamicPropertyProviderConfigUseCase.Input(api)).config();
        assertThat(after.lastStatus()).isEqualTo(DynamicPropertyProviderConfig.PollStatus.SUCCESS);
        assertThat(after.lastRunAt()).isNotNull();
    }

    @Test
    void a_provider_polling_too_often_or_a_private_address_is_refused() {
        String api = api();
        assertThatThrownBy(() -> update(api, "*/10 * * * * *", "http://" + DynamicPropertyWiring.PROVIDER_HOST + "/x"))
            .isInstanceOf(InvalidDynamicPropertyProviderConfigException.class)
            .hasMessageContaining("60 seconds");
        assertThatThrownBy(() -> update(api, "0 */5 * * * *", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/x"))
            .isInstanceOf(InvalidDynamicPropertyProviderConfigException.class);
    }

    private static UpdateDynamicPropertyProviderConfigUseCase.Output update(String api, String cron, String url) {
        var command = new UpdateDynamicPropertyProviderConfigCommand(
            true,
            url,
            DynamicPropertyProviderConfig.HttpMethod.GET,
            List.of(new UpdateDynamicPropertyProviderConfigCommand.HeaderItem("X-Token", "secret-token")),
            null,
            cron,
            JOLT,
            HttpClientOptions.defaults(),
            new UpdateDynamicPropertyProviderConfigCommand.ProxyOptionsItem(true, false, "127.0.0.1", proxy.getAddress().getPort(), ProxyOptions.ProxyType.HTTP, null, null),
            null
        );
        return bean(UpdateDynamicPropertyProviderConfigUseCase.class).execute(new UpdateDynamicPropertyProviderConfigUseCase.Input(api, command));
    }

    private static String api() {
        var newApi = NewHttpApi.builder()
            .name("Regions")
            .apiVersion("1.0")
            .type(ApiType.LLM_PROXY)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(HttpListener.builder().paths(List.of(Path.builder().path("/regions-" + UUID.randomUUID() + "/").build())).build()))
            .endpointGroups(List.of())
            .build();
        return bean(CreateHttpApiUseCase.class).execute(new CreateHttpApiUseCase.Input(newApi, new AuditInfo("DEFAULT", CTX.getEnvironmentId(), null))).api().getId();
    }

    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }
}
