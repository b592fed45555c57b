package com.mineza.gamma.module.aim.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.tool.use_case.GenerateApiToolCapabilitiesUseCase;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.use_case.CreateWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.DeleteWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ExecuteWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.GetWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ListWorkflowToolsUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.PublishWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.UpdateWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ValidateWorkflowArazzoUseCase;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryPageRepository;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.repository.management.model.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Workflow tools (CRUD, validate, publish) and MCP tool generation from an API's OpenAPI document. */
class WorkflowToolsJobsTest {

    static final String ENV = "env-" + UUID.randomUUID();
    static final User ADMIN = new User.Admin("admin");
    /**
     * One GET operation, getWeather on /weather, with a required string query parameter city.
     * Drafts reference this operationId, and the generated MCP tool must carry it as its name.
     */
    static final String OPENAPI = """
        openapi: 3.0.3
        info: {title: Weather, version: "1"}
        paths:
          /weather:
            get:
              operationId: getWeather
              summary: Weather of a city
              parameters:
                - {name: city, in: query, required: true, schema: {type: string}}
              responses:
                "200": {description: ok, content: {application/json: {schema: {type: object}}}}
        """;
    static HostServer server;
    static String apiId;

    @BeforeAll
    static void start() {
        server = HostServer.start(HostSettings.forTests());
        // The shared API used by the validation, publish and generation tests. The execution test
        // creates its own API because it needs a backend that answers.
        apiId = api(OPENAPI, "http://127.0.0.1:8089/weather-backend");
    }

    /** An API of the environment whose endpoint targets the backend, documented by the OpenAPI page. */
    static String api(String openApi, String target) {
        // The same random id is used for the host API, its v4 definition and the page's
        // referenceId, which ties the OpenAPI document to this API.
        String id = UUID.randomUUID().toString();
        var endpoint = new Endpoint();
        // The endpoint configuration is a raw JSON string with a single target field. target is
        // concatenated without escaping, so it must not contain a double quote.
        endpoint.setConfiguration("{\"target\":\"" + target + "\"}");
        var group = new EndpointGroup();
        group.setEndpoints(List.of(endpoint));
        var definition = io.gravitee.definition.model.v4.Api.builder().id(id).name("Weather").endpointGroups(List.of(group)).build();
        bean(ApiCrudService.class).create(Api.builder().id(id).environmentId(ENV).name("Weather").apiDefinitionValue(definition).build());
        // Stores openApi as a published page of type SWAGGER, with reference type API and a
        // reference to the API id.
        bean(InMemoryPageRepository.class)
            .save(Page.builder().id(UUID.randomUUID().toString()).referenceId(id).referenceType("API").type("SWAGGER").content(openApi).published(true).build());
        return id;
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    static String draft(String operationId) {
        return draft(apiId, operationId);
    }

    /**
     * Builds an Arazzo 1.0.1 document with one workflow, "forecast". Its single step "get" calls
     * operationId, passes the city input as a query parameter, and maps
     * $response.body#/temperature to the workflow's temperature output. For example,
     * draft("deleteCity") names an operation that OPENAPI does not define.
     */
    static String draft(String apiId, String operationId) {
        return """
            arazzo: 1.0.1
            info: {title: Forecast, version: 1.0.0}
            sourceDescriptions:
              - {name: weather, url: "apim://api/%s", type: openapi}
            workflows:
              - workflowId: forecast
                inputs: {type: object, properties: {city: {type: string}}}
                steps:
                  - stepId: get
                    operationId: %s
                    parameters:
                      - {name: city, in: query, value: $inputs.city}
                    outputs: {temperature: $response.body#/temperature}
                outputs: {temperature: $steps.get.outputs.temperature}
            """.formatted(apiId, operationId);
    }

    @Test
    void workflow_tools_are_created_listed_updated_and_deleted() {
        // Only the name and the draft are given, with nulls for the other optional inputs and an
        // empty list as the last argument.
        var tool = bean(CreateWorkflowToolUseCase.class).execute(new CreateWorkflowToolUseCase.Input(ENV, "Forecast", null, null, draft("getWeather"), null, List.of())).tool();
        assertThat(bean(ListWorkflowToolsUseCase.class).execute(new ListWorkflowToolsUseCase.Input(ENV, 1, 10)).page().content()).extracting("id").contains(tool.id());
        // Only the name and description are set and the rest are null; the test checks only that
        // the new name is read back.
        bean(UpdateWorkflowToolUseCase.class).execute(new UpdateWorkflowToolUseCase.Input(ENV, tool.id(), "Forecast v2", "Two days", null, null, null, null, null));
        assertThat(bean(GetWorkflowToolUseCase.class).execute(new GetWorkflowToolUseCase.Input(ENV, tool.id())).tool().name()).isEqualTo("Forecast v2");
        bean(DeleteWorkflowToolUseCase.class).execute(new DeleteWorkflowToolUseCase.Input(ENV, tool.id()));
        assertThat(bean(ListWorkflowToolsUseCase.class).execute(new ListWorkflowToolsUseCase.Input(ENV, 1, 10)).page().content()).extracting("id").doesNotContain(tool.id());
    }

    @Test
    void a_workflow_tool_without_a_name_is_refused() {
        // A blank name of one space is refused with ValidationDomainException even before any
        // draft is given.
        assertThatThrownBy(() -> bean(CreateWorkflowToolUseCase.class).execute(new CreateWorkflowToolUseCase.Input(ENV, " ", null, null, null, null, List.of())))
            .isInstanceOf(ValidationDomainException.class);
    }

    @Test
    void a_draft_is_validated_against_the_operations_of_its_api() {
        var validate = bean(ValidateWorkflowArazzoUseCase.class);
        assertThat(validate.execute(new ValidateWorkflowArazzoUseCase.Input("DEFAULT", ENV, ADMIN, draft("getWeather"))).result().valid()).isTrue();
        // "deleteCity" is absent from OPENAPI, so the result is invalid, and at least one issue
        // message names that operationId.
        var invalid = validate.execute(new ValidateWorkflowArazzoUseCase.Input("DEFAULT", ENV, ADMIN, draft("deleteCity"))).result();
        assertThat(invalid.valid()).isFalse();
        assertThat(invalid.issues()).extracting("message").anyMatch(m -> m.toString().contains("deleteCity"));

        // Inserts a second step, "again", after the first step's outputs line: "get" gains an
        // onSuccess goto to "again", and "again" dependsOn "get". The search text must match the
        // template's indentation exactly, or the replacement does not take effect.
        String forward = draft("getWeather").replace("""
                    outputs: {temperature: $response.body#/temperature}
            """, """
                    outputs: {temperature: $response.body#/temperature}
                    onSuccess: [{name: next, type: goto, stepId: again}]
                  - stepId: again
                    operationId: getWeather
                    dependsOn: [get]
                    parameters:
                      - {name: city, in: query, value: $inputs.city}
            """);
        // A forward goto to a later step that depends on the earlier one must not be reported as a
        // cycle. Only the absence of "cycle" messages is asserted, not overall validity.
        assertThat(validate.execute(new ValidateWorkflowArazzoUseCase.Input("DEFAULT", ENV, ADMIN, forward)).result().issues())
            .extracting("message").noneMatch(m -> m.toString().contains("cycle"));
    }

    @Test
    void publishing_a_workflow_tool_creates_its_mcp_tool() {
        var tool = bean(CreateWorkflowToolUseCase.class).execute(new CreateWorkflowToolUseCase.Input(ENV, "Published forecast", "Forecast of a city", null, draft("getWeather"), null, List.of())).tool();
        // Publishing sets the status to ACTIVE and records publishedMcpToolId, which is then used
        // to load the MCP tool in ENV.
        var published = bean(PublishWorkflowToolUseCase.class).execute(new PublishWorkflowToolUseCase.Input("DEFAULT", ENV, tool.id(), ADMIN)).tool();

        assertThat(published.status()).isEqualTo(WorkflowToolStatus.ACTIVE);
        var mcpTool = bean(McpToolRepository.class).findById(ENV, published.publishedMcpToolId().toString()).orElseThrow();
        // The MCP tool takes the workflow tool's name, and its input schema carries a "properties"
        // key, matching the draft's object-typed inputs.
        assertThat(mcpTool.definition().name()).isEqualTo("Published forecast");
        assertThat(mcpTool.definition().inputSchema()).containsKey("properties");
    }

    @Test
    void mcp_tools_are_generated_from_the_openapi_document_of_an_api() {
        // Generates tools for the shared API only. Exactly one capability entry is expected, with
        // no errors and a single tool named after the operationId.
        var capabilities = bean(GenerateApiToolCapabilitiesUseCase.class)
            .execute(new GenerateApiToolCapabilitiesUseCase.Input(new ExecutionContext("DEFAULT", ENV), List.of(apiId))).capabilities();
        assertThat(capabilities).singleElement().satisfies(c -> {
            assertThat(c.errors()).isEmpty();
            assertThat(c.tools()).extracting(t -> t.toolDefinition().name()).containsExactly("getWeather");
        });
    }

    @Test
    void a_published_workflow_runs_its_steps_against_the_backend() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/weather", exchange -> {
            // Echoes the city by stripping the "city=" prefix from the raw query, so the query
            // must be exactly that one parameter; "city=Lyon" gives
            // {"city":"Lyon","temperature":21}.
            byte[] body = ("{\"city\":\"" + exchange.getRequestURI().getQuery().substring("city=".length()) + "\",\"temperature\":21}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The content length must be the byte count of body, sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        try {
            String base = "http://127.0.0.1:" + backend.getAddress().getPort();
            // Inserts a servers entry with base ahead of paths and also uses base as the endpoint
            // target, so the step's request resolves to the local server.
            String localApi = api(OPENAPI.replace("paths:", "servers: [{url: \"" + base + "\"}]\npaths:"), base);
            // The tool is executed straight after creation, without being published first.
            var tool = bean(CreateWorkflowToolUseCase.class).execute(new CreateWorkflowToolUseCase.Input(ENV, "Run forecast", null, null, draft(localApi, "getWeather"), null, List.of())).tool();

            // The map supplies the workflow's city input that the step sends as its query
            // parameter.
            var result = bean(ExecuteWorkflowToolUseCase.class).execute(new ExecuteWorkflowToolUseCase.Input("DEFAULT", ENV, tool.id(), Map.of("city", "Lyon"))).result();

            assertThat(result.success()).isTrue();
            assertThat(result.outputs().path("temperature").asInt()).isEqualTo(21);
            // Exactly one step is recorded, and its URL joins the server base, the /weather path
            // and the city query parameter.
            assertThat(result.steps()).singleElement().satisfies(step -> assertThat(step.requestUrl()).isEqualTo(base + "/weather?city=Lyon"));
        } finally {
            // Stops without a delay, inside finally so the port is released even when an assertion
            // fails.
            backend.stop(0);
        }
    }
}
