/*
 * Exercises catalog use cases directly as beans from the host's application context, with no HTTP
 * layer. `start` boots one server for the class and creates a single manual source, and every
 * item-creating test reuses that source id. Most tests follow the same cycle: create through a use
 * case, read or list it back, delete it, then confirm through `CatalogItemRepository` that nothing
 * is left. The agent-card and MCP tests run small servers on the loopback address. Discovery is
 * started with the property that allows private endpoints, while a remote knowledge fetch to
 * loopback is still expected to fail.
 */
package com.mineza.gamma.module.aim.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.agent.model.AgentCardAuth;
import com.mineza.gamma.module.aim.core.agent.model.AgentDefinition;
import com.mineza.gamma.module.aim.core.agent.model.CreateAgentCommand;
import com.mineza.gamma.module.aim.core.agent.use_case.CreateAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.DeleteAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.FetchAgentCardUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.ListAgentsUseCase;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.knowledge.exception.RemoteKnowledgeFetchException;
import com.mineza.gamma.module.aim.core.knowledge.model.CreateKnowledgeCommand;
import com.mineza.gamma.module.aim.core.knowledge.use_case.CreateKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.DeleteKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.FetchRemoteKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.knowledge.use_case.GetKnowledgeUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.CreateMcpPromptCommand;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.PromptArgument;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.CreateMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.DeleteMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.model.CreateMcpResourceCommand;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.CreateMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.DeleteMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.model.DiscoveredServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.ImportMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DeleteMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ImportMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ResyncMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DiscoverMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.InvalidMcpToolException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.CreateMcpToolCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.CreateMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.DeleteMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ListMcpToolUseCase;
import com.mineza.gamma.module.aim.core.model.exception.InvalidModelException;
import com.mineza.gamma.module.aim.core.model.model.CreateModelCommand;
import com.mineza.gamma.module.aim.core.model.model.ModelDefinition;
import com.mineza.gamma.module.aim.core.model.model.ModelListCriteria;
import com.mineza.gamma.module.aim.core.model.domain_service.ModelListing;
import com.mineza.gamma.module.aim.core.model.model.ModelListEntry;
import com.mineza.gamma.module.aim.core.model.use_case.CreateModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.ListAllModelsUseCase;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelInventory;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.model.use_case.DeleteModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.GetModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.ListModelUseCase;
import com.mineza.gamma.module.aim.core.skill.model.ImportSkillPackageCommand;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.core.skill.use_case.DeleteSkillUseCase;
import com.mineza.gamma.module.aim.core.skill.use_case.ImportSkillPackageUseCase;
import com.mineza.gamma.module.aim.core.source.model.ManualSourceDef;
import com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef;
import com.mineza.gamma.module.aim.core.source.use_case.CreateSourceUseCase;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.mcp.McpServerStandIn;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Models, knowledge, skills, agents, MCP discovery and MCP tools/prompts/resources, on a manual source. */
class CatalogItemsJobsTest {

    /**
     * A random environment keeps the listings in these tests from seeing items from other runs
     * that share the same host.
     */
    static final String ENV = "env-" + UUID.randomUUID();
    static HostServer server;
    static String sourceId;

    @BeforeAll
    static void start() {
        // This property is set to true so that discovery and import can reach the loopback MCP
        // servers started by the tests below.
        server = HostServer.start(HostSettings.forTests()
            .withProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", "true"));
        // Every later test attaches its items to this manual source. Only the MCP import test
        // creates a second source, of kind `mcp.gateway`.
        sourceId = bean(CreateSourceUseCase.class)
            .execute(new CreateSourceUseCase.Input(ENV, "DEFAULT", "manual", new ManualSourceDef("Manual"), new User.Admin("admin")))
            .source().id();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Resolves a bean from the running server's context, so it works only between `start` and
     * `stop`.
     */
    static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    @Test
    void models_are_created_read_listed_across_providers_and_deleted() {
        var definition = new ModelDefinition("My model", "my-model", "acme", "acme-1", 8000, List.of("chat"), null, "A model");
        var model = bean(CreateModelUseCase.class)
            .execute(new CreateModelUseCase.Input(new CreateModelCommand(null, sourceId, Map.of(), definition), "DEFAULT", ENV, "admin", "Admin")).model();

        assertThat(bean(GetModelUseCase.class).execute(new GetModelUseCase.Input(ENV, model.id())).model().definition().queryName()).isEqualTo("my-model");
        // The lower-case search text "my model" is expected to find the model named "My model".
        // The call asks for page 1 with size 10, sorted by name ascending.
        var listed = bean(ListModelUseCase.class).execute(new ListModelUseCase.Input(ENV, "my model", null, null, null, ModelListCriteria.Order.NAME_ASC, 1, 10));
        assertThat(listed.page().content()).extracting("id").containsExactly(model.id());
        // The cross-provider listing runs as viewer "admin", with the second `ProviderViewer`
        // argument set to true. It is expected to return exactly one entry, named after the
        // model's display name.
        var all = bean(ListAllModelsUseCase.class).execute(new ListAllModelsUseCase.Input(ENV, new ProviderViewer("admin", true),
            new ModelListing.Criteria("my model", null, null, ProviderModelInventory.Sort.NAME_ASC), 1, 10));
        assertThat(all.models()).extracting(ModelListEntry::name).containsExactly("My model");
        bean(DeleteModelUseCase.class).execute(new DeleteModelUseCase.Input(ENV, model.id()));
        // The repository is keyed by environment and UUID, so the string id returned by the use
        // case must parse as a UUID. An empty result proves the delete removed the stored item.
        assertThat(bean(CatalogItemRepository.class).findById(ENV, UUID.fromString(model.id()))).isEmpty();
    }

    @Test
    void a_model_on_an_unknown_source_is_refused() {
        var definition = new ModelDefinition("X", "x", null, null, null, null, null, null);
        // The source id here is a fresh random UUID that no source has, so creation is expected to
        // fail with code `sourceId.unknown`.
        assertThatThrownBy(() -> bean(CreateModelUseCase.class)
            .execute(new CreateModelUseCase.Input(new CreateModelCommand(null, UUID.randomUUID().toString(), null, definition), "DEFAULT", ENV, "admin", "Admin")))
            .isInstanceOf(InvalidModelException.class)
            .extracting("code").isEqualTo("sourceId.unknown");
    }

    @Test
    void knowledge_is_created_read_and_deleted_and_a_private_remote_is_refused() {
        // Creates text knowledge with its content given inline, attached to the shared manual
        // source.
        var knowledge = bean(CreateKnowledgeUseCase.class).execute(new CreateKnowledgeUseCase.Input(
            new CreateKnowledgeCommand(null, sourceId, null, "Runbook", "How we deploy", "text", null, "Deploy on Tuesdays."), "DEFAULT", ENV)).knowledge();
        assertThat(bean(GetKnowledgeUseCase.class).execute(new GetKnowledgeUseCase.Input(ENV, knowledge.id())).knowledge().id()).isEqualTo(knowledge.id());
        bean(DeleteKnowledgeUseCase.class).execute(new DeleteKnowledgeUseCase.Input(ENV, knowledge.id()));
        assertThat(bean(CatalogItemRepository.class).findById(ENV, UUID.fromString(knowledge.id()))).isEmpty();

        // A remote fetch aimed at a loopback address is expected to throw
        // `RemoteKnowledgeFetchException`, even though MCP discovery is allowed private endpoints
        // in this class.
        assertThatThrownBy(() -> bean(FetchRemoteKnowledgeUseCase.class).execute(new FetchRemoteKnowledgeUseCase.Input("http://127.0.0.1:9/doc.md")))
            .isInstanceOf(RemoteKnowledgeFetchException.class);
    }

    @Test
    void a_skill_zip_with_a_front_matter_manifest_is_imported_and_deleted_with_its_package() throws Exception {
        // Builds the skill archive in memory with a single `pdf/SKILL.md` entry inside a folder.
        // The skill's name is expected to come from the `name` field in the front matter between
        // the `---` lines (pdf-tools), not from the upload file name pdf.zip.
        var zip = new ByteArrayOutputStream();
        // The try-with-resources closes the `ZipOutputStream` before `toByteArray` is called.
        // Closing writes the archive's central directory; without it, the bytes would not form a
        // complete zip.
        try (var out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pdf/SKILL.md"));
            out.write("---\nname: pdf-tools\ndescription: Reads PDF files\nversion: 1.0.0\n---\nUse the pdf tool.\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        var skill = bean(ImportSkillPackageUseCase.class)
            .execute(new ImportSkillPackageUseCase.Input(new ImportSkillPackageCommand(zip.toByteArray(), "pdf.zip", sourceId, "manual"), "DEFAULT", ENV)).skill();

        assertThat(skill.name()).isEqualTo("pdf-tools");
        // The imported skill references a stored package through `packageRef`. The later empty
        // `load` shows that deleting the skill is expected to remove its package too.
        assertThat(bean(SkillPackageStore.class).load(skill.packageRef())).isPresent();
        bean(DeleteSkillUseCase.class).execute(new DeleteSkillUseCase.Input(ENV, skill.id()));
        assertThat(bean(SkillPackageStore.class).load(skill.packageRef())).isEmpty();
    }

    @Test
    void agents_are_created_listed_and_deleted_and_a_card_is_fetched() throws Exception {
        var definition = new AgentDefinition("Travel agent", "Books trips", "https://agents.example/travel", null, "1.0", null, null, null, null, null, null, null);
        var agent = bean(CreateAgentUseCase.class).execute(new CreateAgentUseCase.Input(new CreateAgentCommand(null, sourceId, null, definition), "DEFAULT", ENV)).agent();
        // Uses `contains` rather than an exact match, so the assertion holds even if the listing
        // returns other agents in the environment.
        assertThat(bean(ListAgentsUseCase.class).execute(new ListAgentsUseCase.Input(ENV, null, 1, 10)).page().content()).extracting("id").contains(agent.id());
        bean(DeleteAgentUseCase.class).execute(new DeleteAgentUseCase.Input(ENV, agent.id()));
        assertThat(bean(CatalogItemRepository.class).findById(ENV, UUID.fromString(agent.id()))).isEmpty();

        // Binding to port 0 lets the system pick a free port, which is read back from
        // `getAddress()`. A backlog of 0 means the system default.
        HttpServer cards = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a fixed agent card at the well-known path only. The fetch below is given just the
        // base URL, so the use case is expected to add this path itself.
        cards.createContext("/.well-known/agent-card.json", exchange -> {
            byte[] body = "{\"name\":\"Weather\",\"description\":\"Forecasts\",\"url\":\"http://127.0.0.1/a2a\",\"version\":\"2\",\"skills\":[{\"id\":\"forecast\",\"name\":\"Forecast\"}]}"
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The content length is set to the exact body length before writing, and closing the
            // exchange completes the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cards.start();
        try {
            var card = bean(FetchAgentCardUseCase.class)
                .execute(new FetchAgentCardUseCase.Input("http://127.0.0.1:" + cards.getAddress().getPort(), AgentCardAuth.NONE)).card();
            assertThat(card.name()).isEqualTo("Weather");
            assertThat(card.skills()).extracting("id").containsExactly("forecast");
        } finally {
            cards.stop(0);
        }
    }

    @Test
    void mcp_tools_prompts_and_resources_are_created_listed_and_deleted_under_their_server() {
        // Saves an MCP server straight into the repository to act as the parent for the items
        // below. Each run gets a random id and a random slug suffix, so saves never share a slug
        // in the environment.
        String serverId = bean(McpServerRepository.class).save(
            McpServer.builder().id(UUID.randomUUID().toString()).slug("weather-" + UUID.randomUUID()).sourceId(sourceId).sourceKind("manual")
                .environmentId(ENV).organizationId("DEFAULT").creationDate(Instant.now()).updateDate(Instant.now())
                .definition(new McpServerDefinition(null, "2025-06-18", Map.of(), null))
                .build()
        ).id();
        // This definition is reused in the error cases at the end of the test.
        var toolDefinition = new McpToolDefinition("get_weather", "Weather of a city", Map.of("type", "object"), null, null);
        // The third command argument is the parent id. Tools, prompts and resources all hang under
        // `serverId`.
        var tool = bean(CreateMcpToolUseCase.class)
            .execute(new CreateMcpToolUseCase.Input(new CreateMcpToolCommand(null, sourceId, serverId, null, toolDefinition, null), "DEFAULT", ENV)).tool();
        var prompt = bean(CreateMcpPromptUseCase.class).execute(new CreateMcpPromptUseCase.Input(
            new CreateMcpPromptCommand(null, sourceId, serverId, null, new McpPromptDefinition("summarize", "Summarize a text", List.of(new PromptArgument("text", null, true)))), "DEFAULT", ENV)).prompt();
        var resource = bean(CreateMcpResourceUseCase.class).execute(new CreateMcpResourceUseCase.Input(
            new CreateMcpResourceCommand(null, sourceId, serverId, null, new McpResourceDefinition("file:///readme.md", "readme", null, "text/markdown")), "DEFAULT", ENV)).resource();

        // Listing tools filtered by the server returns only the tool, even though a prompt and a
        // resource share the same parent.
        assertThat(bean(ListMcpToolUseCase.class).execute(new ListMcpToolUseCase.Input(ENV, null, serverId, 1, 10)).page().content()).extracting("id").containsExactly(tool.id());
        bean(DeleteMcpToolUseCase.class).execute(new DeleteMcpToolUseCase.Input(ENV, tool.id()));
        bean(DeleteMcpPromptUseCase.class).execute(new DeleteMcpPromptUseCase.Input(ENV, prompt.id()));
        bean(DeleteMcpResourceUseCase.class).execute(new DeleteMcpResourceUseCase.Input(ENV, resource.id()));
        // After all three deletes, a page of children under the server is expected to be empty.
        assertThat(bean(CatalogItemRepository.class).findByParentId(ENV, UUID.fromString(serverId), 1, 10).content()).isEmpty();

        // A null parent is expected to be rejected with `parentId.required`.
        assertThatThrownBy(() -> bean(CreateMcpToolUseCase.class)
            .execute(new CreateMcpToolUseCase.Input(new CreateMcpToolCommand(null, sourceId, null, null, toolDefinition, null), "DEFAULT", ENV)))
            .isInstanceOf(InvalidMcpToolException.class)
            .extracting("code").isEqualTo("parentId.required");

        // This random UUID was never saved as a server. Tool, prompt and resource creation are
        // each expected to fail with `parentId.unknown`, and the final check confirms nothing was
        // stored under it.
        String unknownParent = UUID.randomUUID().toString();
        assertThatThrownBy(() -> bean(CreateMcpToolUseCase.class)
            .execute(new CreateMcpToolUseCase.Input(new CreateMcpToolCommand(null, sourceId, unknownParent, null, toolDefinition, null), "DEFAULT", ENV)))
            .extracting("code").isEqualTo("parentId.unknown");
        assertThatThrownBy(() -> bean(CreateMcpPromptUseCase.class).execute(new CreateMcpPromptUseCase.Input(
            new CreateMcpPromptCommand(null, sourceId, unknownParent, null, new McpPromptDefinition("summarize", null, List.of())), "DEFAULT", ENV)))
            .extracting("code").isEqualTo("parentId.unknown");
        assertThatThrownBy(() -> bean(CreateMcpResourceUseCase.class).execute(new CreateMcpResourceUseCase.Input(
            new CreateMcpResourceCommand(null, sourceId, unknownParent, null, new McpResourceDefinition("file:///a.md", "a", null, null)), "DEFAULT", ENV)))
            .extracting("code").isEqualTo("parentId.unknown");
        assertThat(bean(CatalogItemRepository.class).findByParentId(ENV, UUID.fromString(unknownParent), 1, 10).content()).isEmpty();
    }

    @Test
    void an_mcp_server_is_discovered_with_its_tools_prompts_and_resources() throws Exception {
        // The upstream exposes one tool, one prompt and one resource, and the try-with-resources
        // shuts it down after the assertions.
        try (McpServerStandIn upstream = McpServerStandIn.start("weather", List.of("forecast"), List.of("summary"), List.of("stations"))) {
            // This local `server` shadows the static field of the same name inside this block.
            // `bean()` is static and still reads the static host server, so the shadowing does not
            // affect it.
            DiscoveredServer server = bean(DiscoverMcpServerUseCase.class)
                .execute(new DiscoverMcpServerUseCase.Input(upstream.url(), "http", null, null, null)).server();

            assertThat(server.tools()).extracting("name").containsExactly("forecast");
            assertThat(server.prompts()).extracting("name").containsExactly("summary");
            assertThat(server.resources()).extracting("name").containsExactly("stations");
        }
    }

    @Test
    void an_mcp_server_is_imported_with_its_children_resynced_and_deleted() throws Exception {
        // This upstream has two tools, one prompt and no resources, which gives the counts 2 and 1
        // asserted below.
        try (McpServerStandIn upstream = McpServerStandIn.start("tickets", List.of("open_ticket", "close_ticket"), List.of("triage"), List.of())) {
            // Imports go to a separate `mcp.gateway` source. Its name gets a random suffix so each
            // run's source name is distinct.
            var mcpSource = bean(CreateSourceUseCase.class)
                .execute(new CreateSourceUseCase.Input(ENV, "DEFAULT", "mcp.gateway", new McpGatewaySourceDef("Tickets " + UUID.randomUUID()), new User.Admin("admin")))
                .source();
            var discovered = bean(DiscoverMcpServerUseCase.class).execute(new DiscoverMcpServerUseCase.Input(upstream.url(), "http", null, null, null)).server();
            // The connection record carries the transport and the upstream URL. The resync below
            // is given only the source id and is expected to reuse this stored connection.
            var connection = new McpServerExtensions(null, "http", upstream.url(), null, null, null, null, null, null, null, null);

            var imported = bean(ImportMcpServerUseCase.class)
                .execute(new ImportMcpServerUseCase.Input(new ImportMcpServerCommand(mcpSource.id(), mcpSource.sourceKind(), connection, discovered), "DEFAULT", ENV, "admin"));
            assertThat(imported.toolCount()).isEqualTo(2);
            assertThat(imported.promptCount()).isEqualTo(1);
            // Resync is expected to update the same server in place: the same server id and, since
            // the upstream is unchanged, the same 2 tools.
            var resynced = bean(ResyncMcpServerUseCase.class).execute(new ResyncMcpServerUseCase.Input(mcpSource.id(), "DEFAULT", ENV, "admin"));
            assertThat(resynced.server().id()).isEqualTo(imported.server().id());
            assertThat(resynced.toolCount()).isEqualTo(2);

            // Deleting the server is expected to remove its imported tools and prompts as well,
            // which the empty child page confirms.
            bean(DeleteMcpServerUseCase.class).execute(new DeleteMcpServerUseCase.Input(ENV, imported.server().id()));
            assertThat(bean(CatalogItemRepository.class).findByParentId(ENV, UUID.fromString(imported.server().id()), 1, 10).content()).isEmpty();
        }
    }
}
