/*
 * Exercises McpAgentIntegrator against a local TestMcpServer. In each test a separate loader calls
 * initialize with the server's address before the integrator under test connects for a user and
 * session id, and that order is kept throughout. The tests cover tool execution tied to one user's
 * session, how a failed tool call shows up in a query's output, and where the tool-calling loop
 * stops.
 */
package com.calvodex.mcp.client.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mcp.client.TestMcpServer;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.service.LlmProvider;
import com.calvodex.mcp.client.service.impl.PlatformAIProvider;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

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
            // The X-User header sent here is what makes the whoami tool below answer "user ann".
            integrator.connectToServers("ann", 1L, Map.of("X-User", "ann"));

            McpSchema.CallToolResult result = integrator.executeTool("get-sum", "{\"a\": 1, \"b\": 2}", "ann", 1L);
            assertEquals("The sum of 1 and 2 is 3.", ((McpSchema.TextContent) result.content().get(0)).text());
            assertEquals("user ann", ((McpSchema.TextContent) integrator.executeTool("whoami", "{}", "ann", 1L).content().get(0)).text());

            // An unknown tool and a session id that was never connected (2 instead of 1) both
            // throw McpClientException rather than returning an error result.
            assertThrows(McpClientException.class, () -> integrator.executeTool("no-such-tool", "{}", "ann", 1L));
            assertThrows(McpClientException.class, () -> integrator.executeTool("get-sum", "{\"a\": 1, \"b\": 2}", "ann", 2L));
        } finally {
            server.stop();
        }
    }

    @Test
    void toolCallToAStoppedServerIsReportedAsConnectionError() throws Exception {
        TestMcpServer server = new TestMcpServer();
        LlmConfiguration llm = TestMcpServer.llmConfiguration(TestMcpServer.platformAIConfig());
        try (McpAgentIntegrator loader = new McpAgentIntegrator();
             McpAgentIntegrator integrator = new McpAgentIntegrator(McpConnectivityConfiguration.defaultConfiguration(), llm)) {
            loader.initialize(TestMcpServer.config(), server.baseUri(), Map.of(), Map.of(), null);
            integrator.connectToServers("ann", 1L, Map.of());
            // Stopping the server after connecting leaves the session pointing at an endpoint that
            // no longer answers.
            server.stop();

            // The model replies with a call to echo because the message names it, and the JSON
            // object after the name becomes its arguments. That call then fails, and the failure
            // is expected as text in outputString rather than as an exception.
            JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "echo {\"message\": \"hi\"}"));
            JSONObject result = integrator.queryLlmWithTools(messages, "", integrator.getAvailableTools(), "ann", 1L,
                    false, null, null, new HashMap<>());
            assertTrue(result.getString("outputString").startsWith("Connection error while executing tool"), result.toString());
        }
    }

    @Test
    void toolCallsInReplyToTheConfirmationRequestEndTheQuery() throws Exception {
        TestMcpServer server = new TestMcpServer();
        LlmConfiguration llm = TestMcpServer.llmConfiguration(TestMcpServer.platformAIConfig());
        // AtomicInteger gives the anonymous provider below a counter it can change, since captured
        // locals must stay effectively final.
        AtomicInteger rounds = new AtomicInteger();
        // A model that calls get-sum in each of its first five replies
        McpAgentIntegrator integrator = new McpAgentIntegrator(new McpConnectivityConfiguration.Builder().toolTriggerCount(1).build(), llm) {
            @Override
            public LlmProvider getLlmProvider(HashMap<String, String> extraConfig) {
                return new PlatformAIProvider(llm, extraConfig) {
                    @Override
                    public void queryWithTools(JSONArray messages, String context, JSONArray tools, JSONObject result) {
                        JSONObject reply = new JSONObject().put("role", "assistant").put("content", "Done so far: one sum.");
                        // Numbering call ids by round keeps them distinct across replies.
                        JSONObject call = new JSONObject().put("id", "call_" + rounds.incrementAndGet()).put("type", "function")
                                .put("function", new JSONObject().put("name", "get-sum").put("arguments", "{\"a\": 1, \"b\": 1}"));
                        result.put("status", "success").put("message", rounds.get() <= 5 ? reply.put("tool_calls", new JSONArray().put(call)) : reply);
                    }
                };
            }
        };
        // Listing the already declared integrator as a resource closes it together with the
        // loader, before the finally block stops the server.
        try (McpAgentIntegrator loader = new McpAgentIntegrator(); integrator) {
            loader.initialize(TestMcpServer.config(), server.baseUri(), Map.of(), Map.of(), null);
            integrator.connectToServers("ann", 1L, Map.of());

            JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "add"));
            JSONObject result = integrator.queryLlmWithTools(messages, "", integrator.getAvailableTools(), "ann", 1L,
                    false, null, null, new HashMap<>());
            // With toolTriggerCount 1 the test expects three model rounds but only one executed
            // call. The first reply's get-sum runs. The second reply's call is not executed and
            // leads to a confirmation request. The third reply asks for a tool again, yet it ends
            // the query with its text as outputString.
            assertEquals(3, rounds.get());
            assertEquals(1, server.calls.size());
            assertEquals("Done so far: one sum.", result.getString("outputString"));
        } finally {
            server.stop();
        }
    }
}
