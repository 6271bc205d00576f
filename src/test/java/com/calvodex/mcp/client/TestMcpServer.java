/*
 * Starts a real MCP server in embedded Tomcat on a free port and records the requests to the tools
 * built by tool, so the tests can check the exact arguments that arrived. Construction resets the
 * connector's shared registry first, then builds the server and starts Tomcat; baseUri gives a
 * usable port only after start. config and platformAIConfig write temporary files the bridge
 * reads, and stop shuts Tomcat down.
 */
package com.calvodex.mcp.client;

import com.calvodex.mcp.client.config.LlmConfiguration;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A real MCP server on embedded Tomcat for the tests, at /mcp. Its tools: get-sum, echo, whoami (the
 * X-User header of the request), fail (always an error result) and create-contact (nested schema).
 * Clears the connector's static registry, so each test class starts from its own server. Also
 * gives the tests their LLM configuration for the PlatformAI stand-in.
 */
public class TestMcpServer {
    /**
     * Only tools built by tool add to this list; whoami and fail do not. It is a
     * CopyOnWriteArrayList because handlers run on Tomcat threads while tests read it.
     */
    public final List<McpSchema.CallToolRequest> calls = new CopyOnWriteArrayList<>();
    public final McpSyncServer server;
    private final Tomcat tomcat = new Tomcat();

    public TestMcpServer() throws Exception {
        // Without this, tools registered from an earlier server would stay in the static registry,
        // and the first connect would skip listing this server's tools.
        McpServerConnector.clearStaticData();
        HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
                .mcpEndpoint("/mcp")
                .contextExtractor(request -> McpTransportContext.create(Map.of("user", String.valueOf(request.getHeader("X-User")))))
                .build();
        server = McpServer.sync(transport)
                .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .tools(tool("get-sum", "{\"a\": {\"type\": \"number\"}, \"b\": {\"type\": \"number\"}}",
                                args -> "The sum of " + args.get("a") + " and " + args.get("b") + " is "
                                        + (((Number) args.get("a")).intValue() + ((Number) args.get("b")).intValue()) + "."),
                        tool("echo", "{\"message\": {\"type\": \"string\"}}", args -> "Echo: " + args.get("message")),
                        tool("create-contact", "{\"contact\": {\"type\": \"object\", \"properties\": {\"name\": {\"type\": \"string\"}},"
                                + " \"additionalProperties\": false}, \"city\": {\"type\": \"string\"}}", args -> "Created " + args))
                .toolCall(McpSchema.Tool.builder().name("whoami").description("Names the calling user")
                                .inputSchema(McpJsonMapper.getDefault(), "{\"type\": \"object\"}").build(),
                        (exchange, request) -> new McpSchema.CallToolResult("user " + exchange.transportContext().get("user"), null))
                .toolCall(McpSchema.Tool.builder().name("fail").description("Always fails")
                                .inputSchema(McpJsonMapper.getDefault(), "{\"type\": \"object\"}").build(),
                        (exchange, request) -> new McpSchema.CallToolResult("disk full", true))
                .build();
        // Port 0 lets the OS choose a free port, which baseUri reads back.
        tomcat.setPort(0);
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Context context = tomcat.addContext("", null);
        // Async support is needed for the transport servlet's streamed responses.
        Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
        context.addServletMappingDecoded("/*", "mcp");
        // Creates the default connector, without which start would open no port.
        tomcat.getConnector();
        tomcat.start();
    }

    /**
     * Public so that a test can add a tool to the running server; every call is recorded in calls
     * before the handler runs.
     */
    public SyncToolSpecification tool(String name, String properties, Function<Map<String, Object>, String> handler) {
        return SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder().name(name).description("Test tool " + name)
                        .inputSchema(McpJsonMapper.getDefault(), "{\"type\": \"object\", \"properties\": " + properties + "}").build())
                .callHandler((exchange, request) -> {
                    calls.add(request);
                    return new McpSchema.CallToolResult(handler.apply(request.arguments()), null);
                })
                .build();
    }

    public String baseUri() {
        return "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    /** A server configuration naming this server "test". */
    public static String config() throws Exception {
        Path file = Files.createTempFile("servers", ".json");
        // The relative url /mcp is resolved against the base URI given to initialize.
        return Files.writeString(file, "{\"mcpServers\": {\"test\": {\"url\": \"/mcp\"}}}").toString();
    }

    /** An empty configuration file for the PlatformAI stand-in. */
    public static String platformAIConfig() throws Exception {
        return Files.writeString(Files.createTempFile("platformai", ".json"), "{}").toString();
    }

    /** An LLM configuration with an API key, read by the PlatformAI stand-in from configPath. */
    public static LlmConfiguration llmConfiguration(String configPath) {
        LlmConfiguration llm = new LlmConfiguration();
        llm.setProvider("openai");
        llm.setApiKey("key");
        llm.setConfigPath(configPath);
        return llm;
    }

    public void stop() throws Exception {
        // stop halts the server; destroy then frees its resources so the port is released.
        tomcat.stop();
        tomcat.destroy();
    }
}
