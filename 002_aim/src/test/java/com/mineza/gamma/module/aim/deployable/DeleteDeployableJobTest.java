/*
 * Creates two A2A proxy APIs through the host's API creation use case and starts one of them. It
 * then checks that DeleteDeployableUseCase removes the stopped API from the API repository, while
 * the running API is refused with ValidationDomainException and stays in place. The host server is
 * started once for the class and closed after it.
 */
package com.mineza.gamma.module.aim.deployable;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableUseCase;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryApiRepository;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiStateService;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deleting a deployable removes the API from the host; a running one is refused. */
class DeleteDeployableJobTest {

    /**
     * The environment id is random for each run; the same context is used to create, start and
     * delete.
     */
    private static final ExecutionContext CTX = new ExecutionContext("DEFAULT", "env-" + UUID.randomUUID());
    private static HostServer server;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void a_stopped_deployable_is_deleted_and_a_running_one_refused() {
        String stopped = api();
        String running = api();
        // The start happens before any delete, so the later refusal can only come from the running
        // state.
        server.context().getBean(ApiStateService.class).start(CTX, running, "admin");

        // Kind A2A matches the A2A_PROXY type that api() gives every API it creates.
        server.context().getBean(DeleteDeployableUseCase.class).execute(new DeleteDeployableUseCase.Input(stopped, DeployableKind.A2A, CTX, "admin"));

        assertThat(server.context().getBean(InMemoryApiRepository.class).findById(stopped)).isEmpty();
        assertThatThrownBy(() -> server.context().getBean(DeleteDeployableUseCase.class).execute(new DeleteDeployableUseCase.Input(running, DeployableKind.A2A, CTX, "admin")))
            .isInstanceOf(ValidationDomainException.class);
        // The refused delete must leave the API stored.
        assertThat(server.context().getBean(InMemoryApiRepository.class).findById(running)).isPresent();
    }

    /**
     * Each call uses a unique listener path, so two APIs in one environment never share a path.
     * Endpoint groups are empty, and the audit info has no actor.
     */
    private static String api() {
        var newApi = NewHttpApi.builder()
            .name("Agent proxy")
            .apiVersion("1.0")
            .type(ApiType.A2A_PROXY)
            .visibility(Api.Visibility.PRIVATE)
            .listeners(List.of(HttpListener.builder().paths(List.of(Path.builder().path("/delete-" + UUID.randomUUID() + "/").build())).build()))
            .endpointGroups(List.of())
            .build();
        return server.context().getBean(CreateHttpApiUseCase.class).execute(new CreateHttpApiUseCase.Input(newApi, new AuditInfo("DEFAULT", CTX.getEnvironmentId(), null))).api().getId();
    }
}
