// Stand-in for an outside MCP server: the MCP Java SDK's own server (Streamable HTTP, on Jetty) on 127.0.0.1, serving the tools, prompts and resources it is given.
package io.gravitee.apim.host.mcp;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import java.util.List;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public final class McpServerStandIn implements AutoCloseable {

    private final Server jetty;
    private final McpSyncServer mcp;

    private McpServerStandIn(Server jetty, McpSyncServer mcp) {
        this.jetty = jetty;
        this.mcp = mcp;
    }

    /** Starts on a free port of 127.0.0.1; each tool answers with its name and arguments, each prompt and resource with its name. */
    public static McpServerStandIn start(String name, List<String> tools, List<String> prompts, List<String> resources) throws Exception {
        McpJsonMapper json = new JacksonMcpJsonMapper(new com.fasterxml.jackson.databind.ObjectMapper());
        var transport = HttpServletStreamableServerTransportProvider.builder().jsonMapper(json).mcpEndpoint("/mcp").build();
        var mcp = McpServer
            .sync(transport)
            .serverInfo(name, "1.0.0")
            .capabilities(McpSchema.ServerCapabilities.builder().tools(true).prompts(true).resources(false, false).build())
            .tools(tools.stream().map(tool -> tool(json, tool)).toList())
            .prompts(prompts.stream().map(McpServerStandIn::prompt).toList())
            .resources(resources.stream().map(McpServerStandIn::resource).toList())
            .build();
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(transport), "/mcp");
        jetty.setHandler(context);
        jetty.start();
        return new McpServerStandIn(jetty, mcp);
    }

    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/mcp";
    }

    private static McpServerFeatures.SyncToolSpecification tool(McpJsonMapper json, String name) {
        var tool = McpSchema.Tool.builder().name(name).description("The " + name + " tool").inputSchema(json, "{\"type\":\"object\"}").build();
        return new McpServerFeatures.SyncToolSpecification(
            tool,
            (exchange, request) -> McpSchema.CallToolResult.builder().addContent(new McpSchema.TextContent(name + " " + request.arguments())).build()
        );
    }

    private static McpServerFeatures.SyncPromptSpecification prompt(String name) {
        return new McpServerFeatures.SyncPromptSpecification(
            new McpSchema.Prompt(name, "The " + name + " prompt", List.of()),
            (exchange, request) -> new McpSchema.GetPromptResult(name, List.of(new McpSchema.PromptMessage(McpSchema.Role.USER, new McpSchema.TextContent(name))))
        );
    }

    private static McpServerFeatures.SyncResourceSpecification resource(String name) {
        String uri = "memo://" + name;
        return new McpServerFeatures.SyncResourceSpecification(
            new McpSchema.Resource(uri, name, null, "The " + name + " resource", "text/plain", null, null, null),
            (exchange, request) -> new McpSchema.ReadResourceResult(List.of(new McpSchema.TextResourceContents(uri, "text/plain", name)))
        );
    }

    @Override
    public void close() throws Exception {
        mcp.close();
        jetty.stop();
    }
}
