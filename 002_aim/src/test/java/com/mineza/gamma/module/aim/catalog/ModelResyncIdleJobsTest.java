/*
 * Checks that the model resync at startup and the periodic refresh of the provider bundle both do
 * nothing. Each test starts its own host server inside try-with-resources. The first test imports
 * a model, rewrites its stored definition so that it is stale, and runs the startup initializer.
 * It then checks that the model is unchanged, while a resync requested by hand still counts it as
 * updated. The second test points the remote bundle at a loopback socket that counts connections,
 * and checks that none arrive after the initial load.
 */
package com.mineza.gamma.module.aim.catalog;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinition;
import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.core.source.use_case.CreateSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ImportModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ResyncModelsUseCase;
import com.mineza.gamma.module.aim.infra.initializer.ModelAutoResyncInitializer;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** The model auto-resync at start and the periodic refresh stay idle behind the host's licence refusal. */
class ModelResyncIdleJobsTest {

    /**
     * The environment is shared by both tests, but only the first one creates items in it.
     */
    static final String ENV = "env-" + UUID.randomUUID();

    @Test
    void the_start_resync_leaves_a_stale_imported_model_as_it_is() {
        try (HostServer server = HostServer.start(HostSettings.forTests())) {
            // An LLM provider source with a base URL and API-key authentication carried in the
            // Authorization header.
            var definition = new LlmProviderSourceDef("OpenAI", "https://api.openai.com/v1", LlmRequestFormat.OPEN_AI, new AuthMethod(AuthMethod.Type.API_KEY, "Authorization"));
            String source = server.context().getBean(CreateSourceUseCase.class)
                .execute(new CreateSourceUseCase.Input(ENV, "DEFAULT", "llm.provider.openai", definition, new User.Admin("admin"))).source().id();
            server.context().getBean(ImportModelsUseCase.class).execute(new ImportModelsUseCase.Input(ENV, "DEFAULT", source, List.of("gpt-4o"), null));
            var items = server.context().getBean(CatalogItemRepository.class);
            // The source holds only the model just imported, so the first item of page 1 is that
            // model. The cast is needed because the repository returns catalog items in general.
            Model model = (Model) items.findBySourceId(ENV, UUID.fromString(source), 1, 10).content().getFirst();
            ModelDefinition d = model.definition();
            // Rebuilds the model with every field copied, except that the fifth definition
            // argument (read back later as `contextWindow`) is set to 1. This makes the stored
            // copy differ from what a resync would write.
            items.save(new Model(model.id(), model.slug(), model.sourceId(), model.sourceKind(), model.parentId(), model.environmentId(), model.organizationId(),
                model.creationDate(), model.updateDate(), model.metadata(),
                new ModelDefinition(d.name(), d.queryName(), d.provider(), d.family(), 1, d.capabilities(), d.pricing(), d.pricingOverride(), d.description())));

            // The initializer reports true, yet the assertion below shows the context window is
            // still 1, so the startup pass changed nothing.
            assertThat(server.context().getBean(ModelAutoResyncInitializer.class).initialize()).isTrue();

            Model after = (Model) items.findBySourceId(ENV, UUID.fromString(source), 1, 10).content().getFirst();
            assertThat(after.definition().contextWindow()).isEqualTo(1);
            // the same model is stale for a resync asked by hand
            assertThat(server.context().getBean(ResyncModelsUseCase.class).execute(new ResyncModelsUseCase.Input(ENV)).result().updated()).isEqualTo(1);
        }
    }

    @Test
    void the_periodic_refresh_fetches_nothing() throws Exception {
        // the remote bundle's address on 127.0.0.1: a socket that counts the connections made to it
        try (ServerSocket remote = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Counts accepted connections on the loopback socket. No TLS is ever spoken, so every
            // fetch fails, but each attempt still registers here.
            AtomicInteger connections = new AtomicInteger();
            // The accept loop closes each connection at once and counts it. Once the socket is
            // closed, `accept` throws and the thread returns.
            Thread.ofVirtual().start(() -> {
                while (!remote.isClosed()) {
                    try {
                        remote.accept().close();
                        connections.incrementAndGet();
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            // Turns on the remote bundle at the counting socket's port and sets the auto-resync
            // period to 1 second.
            var settings = HostSettings.forTests()
                .withProperty("modules.aim.catalog.llm-providers.remote.enabled", "true")
                .withProperty("modules.aim.catalog.llm-providers.remote.url", "https://127.0.0.1:" + remote.getLocalPort() + "/llm-providers.json")
                .withProperty("modules.aim.catalog.auto-resync.delay", "1")
                .withProperty("modules.aim.catalog.auto-resync.unit", "SECONDS");
            try (HostServer server = HostServer.start(settings)) {
                // Takes a snapshot of the templates right after startup to compare against at the
                // end.
                var templates = server.context().getBean(LlmProviderIntegrationCatalog.class).templates();
                // Waits 300 ms so the load at startup has time to connect. A positive count
                // confirms the socket really is the configured bundle address.
                Thread.sleep(300);
                int atStart = connections.get(); // the start's own load of the bundle
                assertThat(atStart).isPositive();
                // 2.5 s covers at least two 1-second periods, so an unchanged count means no
                // periodic fetch was attempted.
                Thread.sleep(2500);
                assertThat(connections.get()).isEqualTo(atStart);
                // The templates are expected to be equal to the startup snapshot, because nothing
                // was refreshed.
                assertThat(server.context().getBean(LlmProviderIntegrationCatalog.class).templates()).isEqualTo(templates);
            }
        }
    }
}
