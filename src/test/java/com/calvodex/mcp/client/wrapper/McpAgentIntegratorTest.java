package com.calvodex.mcp.client.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mcp.client.TestMcpServer;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;

import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class McpAgentIntegratorTest {

    @Test
    void executeToolRunsOnTheUsersSessionOnly() throws Exception {
        TestMcpServer server = new TestMcpServer();
        try (McpAgentIntegrator loader = new McpAgentIntegrator();
             McpAgentIntegrator integrator = new McpAgentIntegrator(McpConnectivityConfiguration.defaultConfiguration(), null)) {
            loader.initialize(TestMcpServer.config(), server.baseUri(), Map.of(), Map.of(), null);
            integrator.connectToServers("ann", 1L, Map.of("X-User", "ann"));

            McpSchema.CallToolResult result = integrator.executeTool("get-sum", "{\"a\": 1, \"b\": 2}", "ann", 1L);
            assertEquals("The sum of 1 and 2 is 3.", ((McpSchema.TextContent) result.content().get(0)).text());
            assertEquals("user ann", ((McpSchema.TextContent) integrator.executeTool("whoami", "{}", "ann", 1L).content().get(0)).text());

            assertThrows(McpClientException.class, () -> integrator.executeTool("no-such-tool", "{}", "ann", 1L));
            assertThrows(McpClientException.class, () -> integrator.executeTool("get-sum", "{\"a\": 1, \"b\": 2}", "ann", 2L));
        } finally {
            server.stop();
        }
    }

    @Test
    void toolCallToAStoppedServerIsReportedAsConnectionError() throws Exception {
        TestMcpServer server = new TestMcpServer();
        LlmConfiguration llm = new LlmConfiguration();
        llm.setProvider("openai");
        llm.setApiKey("key");
        llm.setConfigPath(Files.writeString(Files.createTempFile("platformai", ".json"), "{}").toString());
        try (McpAgentIntegrator loader = new McpAgentIntegrator();
             McpAgentIntegrator integrator = new McpAgentIntegrator(McpConnectivityConfiguration.defaultConfiguration(), llm)) {
            loader.initialize(TestMcpServer.config(), server.baseUri(), Map.of(), Map.of(), null);
            integrator.connectToServers("ann", 1L, Map.of());
            server.stop();

            JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "echo {\"message\": \"hi\"}"));
            JSONObject result = integrator.queryLlmWithTools(messages, "", integrator.getAvailableTools(), "ann", 1L,
                    false, null, null, new HashMap<>());
            assertTrue(result.getString("outputString").startsWith("Connection error while executing tool"), result.toString());
        }
    }
}
