/*
 * Drives the source, provider-template, model-import, resync and price-list use cases through
 * beans taken from one host server, which is started once before all tests and closed after them.
 * Every test works in a random environment id. Each test that needs a source creates its own
 * through openAiSource with a random name. The import test runs in a fixed order: list candidates,
 * import one, resync the environment, then delete the source and check that its catalog items and
 * the source itself are gone.
 */
package com.mineza.gamma.module.aim.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListCatalog;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.source.exception.SourceNotFoundException;
import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.use_case.CreateSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.DeleteSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.GetSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ImportModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ListModelImportCandidatesUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ListSourcesUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ResyncModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.UpdateSourceUseCase;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sources, provider templates, model import and resync, price lists: the use cases as the host context wires them. */
class SourcesJobsTest {

    /**
     * Random for each run, so listings and the environment-wide resync only see sources created by
     * this class.
     */
    static final String ENV = "env-" + UUID.randomUUID();
    /**
     * Actor passed to the create and update use cases.
     */
    static final User ADMIN = new User.Admin("admin");
    static HostServer server;

    @BeforeAll
    static void start() {
        // One server for the whole class, so all tests share its state and must not rely on exact
        // counts of items in ENV.
        server = HostServer.start(HostSettings.forTests());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Valid only between start and stop, while server is set and open.
     */
    static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    /**
     * Creates a source of kind "llm.provider.openai" in ENV with API-key auth sent in the
     * Authorization header, and returns the created Source; callers pass a unique name.
     */
    static Source openAiSource(String name) {
        var definition = new LlmProviderSourceDef(name, "https://api.openai.com/v1", LlmRequestFormat.OPEN_AI, new AuthMethod(AuthMethod.Type.API_KEY, "Authorization"));
        var output = bean(CreateSourceUseCase.class).execute(new CreateSourceUseCase.Input(ENV, "DEFAULT", "llm.provider.openai", definition, ADMIN));
        return output.source();
    }

    @Test
    void sources_are_created_listed_read_and_updated() {
        Source created = openAiSource("OpenAI " + UUID.randomUUID());

        // Lists page 1 with size 50, filtered by the "llm.provider." prefix. The check uses
        // contains rather than an exact match because other tests add sources to the same
        // environment.
        assertThat(bean(ListSourcesUseCase.class).execute(new ListSourcesUseCase.Input(ENV, "llm.provider.", 1, 50)).page().content())
            .extracting(Source::id).contains(created.id());
        // The whole definition is replaced, and the read-back is compared with equals, so every
        // field of the definition must round-trip unchanged.
        var renamed = new LlmProviderSourceDef("Renamed", "https://api.openai.com/v1", LlmRequestFormat.OPEN_AI, new AuthMethod(AuthMethod.Type.API_KEY, "Authorization"));
        bean(UpdateSourceUseCase.class).execute(new UpdateSourceUseCase.Input(ENV, "DEFAULT", created.id(), created.sourceKind(), renamed, ADMIN));
        assertThat(bean(GetSourceUseCase.class).execute(new GetSourceUseCase.Input(ENV, created.id())).source().definition()).isEqualTo(renamed);
    }

    @Test
    void provider_templates_and_price_lists_come_from_the_bundled_files() {
        // The expected kinds and ids come from the catalogs' bundled data, not from anything this
        // test creates.
        assertThat(bean(LlmProviderIntegrationCatalog.class).templates()).extracting("sourceKind").contains("llm.provider.openai", "llm.provider.anthropic");
        assertThat(bean(ModelPriceListCatalog.class).priceLists()).extracting("id").contains("openai");
    }

    @Test
    void models_of_a_provider_source_are_offered_imported_resynced_and_deleted_with_the_source() {
        Source source = openAiSource("OpenAI import " + UUID.randomUUID());
        var candidates = bean(ListModelImportCandidatesUseCase.class).execute(new ListModelImportCandidatesUseCase.Input(ENV, source.id(), null)).candidates();
        assertThat(candidates).extracting(ModelImportCandidate::candidateId).contains("gpt-4o", "gpt-4o-mini");

        // Only the "gpt-4o" candidate id is imported, so exactly one model is imported and the
        // source then owns exactly one catalog item.
        var result = bean(ImportModelsUseCase.class).execute(new ImportModelsUseCase.Input(ENV, "DEFAULT", source.id(), java.util.List.of("gpt-4o"), null)).result();
        assertThat(result.imported()).isEqualTo(1);
        var items = bean(CatalogItemRepository.class);
        // The repository takes the source id as a UUID, and a page number and size (1, 10).
        assertThat(items.findBySourceId(ENV, UUID.fromString(source.id()), 1, 10).content()).hasSize(1);

        // Resync covers every source in ENV, so the test asserts only zero failures and at least
        // one item updated or unchanged.
        var resync = bean(ResyncModelsUseCase.class).execute(new ResyncModelsUseCase.Input(ENV)).result();
        assertThat(resync.failed()).isZero();
        assertThat(resync.updated() + resync.unchanged()).isGreaterThanOrEqualTo(1);

        // Deleting the source also removes its catalog items, and a later read throws
        // SourceNotFoundException.
        bean(DeleteSourceUseCase.class).execute(new DeleteSourceUseCase.Input(ENV, source.id()));
        assertThat(items.findBySourceId(ENV, UUID.fromString(source.id()), 1, 10).content()).isEmpty();
        assertThatThrownBy(() -> bean(GetSourceUseCase.class).execute(new GetSourceUseCase.Input(ENV, source.id())))
            .isInstanceOf(SourceNotFoundException.class);
    }
}
