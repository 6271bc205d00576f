/*
 * Runs the public bridge against a live TestMcpServer, with three agents registered once for the
 * class: agent may run 10 tool calls per query, limited only 1, and unpaid is expected to fail
 * when its LLM is called. The bridge and its static connector state are shared by all tests, so
 * each test opens its connection under a user name of its own, and a test that points the bridge
 * elsewhere restores it afterwards. The tests check both the returned result and the messages
 * array, which the query extends in place.
 */
package com.calvodex.mcp.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mcp.client.TestMcpServer;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class McpAgentBridgeImplTest {
    static TestMcpServer server;
    static String config;
    static String platformAIConfig;
    static final McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();

    @BeforeAll
    static void start() throws Exception {
        server = new TestMcpServer();
        config = TestMcpServer.config();
        platformAIConfig = TestMcpServer.platformAIConfig();
        // Uses a 5000 ms request timeout; the status must be success before any agent is added.
        assertEquals("success", bridge.initializeAndLoadTools(config, server.baseUri(), Map.of(), Map.of(), 5000L).getString("status"));
        addAgent("agent", "key", 10);
        addAgent("limited", "key", 1);
        addAgent("unpaid", "", 10);
    }

    @AfterAll
    static void stop() throws Exception {
        List.of("agent", "limited", "unpaid").forEach(bridge::removeAgent);
        server.stop();
    }

    static void addAgent(String agent, String apiKey, int toolTriggerCount) {
        JSONObject llmConfig = new JSONObject().put("provider", "openai").put("apiKey", apiKey).put("model", "gpt-4.1")
                .put("configPath", platformAIConfig);
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put(agent, new JSONObject().put("llmConfig", llmConfig)
                .put("clientConfig", new JSONObject().put("toolTriggerCount", toolTriggerCount).put("requestTimeout", 10)));
        bridge.initializeMcpAgents(agents);
    }

    /**
     * Uses the overload with a sessionId and passes a fresh extraConfig map on each call.
     */
    static JSONObject ask(String agent, JSONArray messages, String userId, long sessionId, List<String> scopedTools,
                          boolean filter, Function<List<String>, String> prompt,
                          Function<JSONObject, String> piiHandler) {
        return bridge.queryLlmWithTools(agent, messages, "You help.", scopedTools, userId, sessionId, filter, prompt, piiHandler, new HashMap<>());
    }

    static JSONArray userMessage(String content) {
        return new JSONArray().put(new JSONObject().put("role", "user").put("content", content));
    }

    @Test
    void loadsToolsAndReportsUnreachableServers() throws Exception {
        assertEquals("Test tool get-sum", bridge.getAvailableTools("test").get("get-sum"));
        // An empty path cannot be read, so loading fails.
        assertEquals("failure", bridge.initializeAndLoadTools("", server.baseUri(), Map.of(), Map.of(), null).getString("status"));
        try {
            // Nothing listens on port 1, so connecting fails; 503 is the status_code expected here
            // and again when an agent connection is opened afterwards.
            JSONObject status = bridge.initializeAndLoadTools(config, "http://127.0.0.1:1", Map.of(), Map.of(), null);
            assertEquals("failure", status.getString("status"));
            assertEquals(503, status.getInt("status_code"));
            assertEquals(503, bridge.initializeAgentConnection("agent", Map.of(), "zoe").getInt("status_code"));
        } finally {
            // Restores the live server whatever happened, because the URLs are shared with every
            // later test.
            bridge.initializeAndLoadTools(config, server.baseUri(), Map.of(), Map.of(), null);
        }
    }

    @Test
    void queryRunsToolCallsInTheUsersSession() {
        // Session 7 of alice sends the X-User header, which whoami echoes back as user alice.
        assertEquals("success", bridge.initializeAgentConnection("agent", Map.of("X-User", "alice"), "alice", 7L).getString("status"));
        JSONArray messages = userMessage("get-sum {\"a\": 2, \"b\": 3} and whoami");
        JSONObject result = ask("agent", messages, "alice", 7L, null, false, null, null);

        assertEquals("success", result.getString("status"));
        assertTrue(result.getString("outputString").contains("The sum of 2 and 3 is 5."), result.toString());
        assertTrue(result.getString("outputString").contains("user alice"), result.toString());
        assertTrue(result.getJSONObject("usageStats").getLong("completion_tokens") > 0);
        // The query appends to messages: index 1 holds the assistant turn with both tool calls,
        // and index 2 holds the tool results.
        assertEquals(2, messages.getJSONObject(1).getJSONArray("tool_calls").length());
        assertEquals("tool", messages.getJSONObject(2).getString("role"));
    }

    @Test
    void piiIsMaskedForTheLlmAndRestoredForToolAndCaller() {
        bridge.initializeAgentConnection("agent", Map.of(), "bob");
        List<String> seenByHandler = new ArrayList<>();
        // Uses the overload without a sessionId; the handler receives each tool result, and its
        // return value is what the caller's output shows.
        JSONObject result = bridge.queryLlmWithTools("agent", userMessage("echo {\"message\": \"mail bob@example.com\"}"), "You help.",
                null, "bob", false, null, toolResult -> {
                    seenByHandler.add(toolResult.getString("tool_call_result"));
                    return toolResult.getString("tool_call_result") + " (checked)";
                }, new HashMap<>());

        // The tool must see the real address, the handler must not, and the caller's output must
        // show it again with the handler's suffix.
        assertEquals("mail bob@example.com", server.calls.get(server.calls.size() - 1).arguments().get("message"));
        assertFalse(seenByHandler.get(0).contains("bob@example.com"), seenByHandler.toString());
        assertTrue(result.getString("outputString").contains("Echo: mail bob@example.com (checked)"), result.toString());
    }

    @Test
    void misplacedAndUnclosedArgumentsAreRepaired() {
        bridge.initializeAgentConnection("agent", Map.of(), "carl", 1L);
        // The arguments nest city inside contact and lack a closing brace; the expected call moves
        // city to the top level, where the schema allows it, and closes the object.
        ask("agent", userMessage("create-contact {\"contact\": {\"name\": \"Ann\", \"city\": \"Oslo\"}"), "carl", 1L, null, false, null, null);

        McpSchema.CallToolRequest call = server.calls.get(server.calls.size() - 1);
        assertEquals(Map.of("contact", Map.of("name", "Ann"), "city", "Oslo"), call.arguments());

        // In Java source this is the JSON text C:\\temp\\new  two\nlines; the tool must receive
        // single backslashes, a real newline and the unchanged double space.
        ask("agent", userMessage("echo {\"message\": \"C:\\\\temp\\\\new  two\\nlines\"}"), "carl", 1L, null, false, null, null);
        assertEquals("C:\\temp\\new  two\nlines", server.calls.get(server.calls.size() - 1).arguments().get("message"));
    }

    @Test
    void toolFailuresAndLlmErrorsAreReported() {
        bridge.initializeAgentConnection("agent", Map.of(), "dina", 1L);
        // A tool that returns an error result becomes a prefixed failure message carrying the
        // tool's own text.
        assertTrue(ask("agent", userMessage("fail"), "dina", 1L, null, false, null, null).getString("outputString")
                .startsWith("[TOOL FAILURE] The tool produced a failed response. Reason: disk full"));

        JSONObject result = ask("unpaid", userMessage("get-sum {\"a\": 1, \"b\": 1}"), "dina", 1L, null, false, null, null);
        assertEquals("failure", result.getString("status"));
        // The failing LLM call shows as a failure status whose output starts with the access-token
        // message.
        assertTrue(result.getString("outputString").startsWith("Invalid access token"), result.toString());

        // oops is not valid JSON, so the expected result is status failure with output Error.
        result = ask("agent", userMessage("echo {\"message\": oops}"), "dina", 1L, null, false, null, null);
        assertEquals("failure", result.getString("status"));
        assertEquals("Error", result.getString("outputString"));
    }

    @Test
    void toolsAreFilteredByScopeAndByTheLlm() {
        bridge.initializeAgentConnection("agent", Map.of(), "erik", 1L);
        JSONArray messages = userMessage("get-sum {\"a\": 1, \"b\": 1}");
        // Scoped to echo, the query is not offered get-sum, so no tool runs, the output is the
        // user's text and messages gains no entry.
        assertEquals("get-sum {\"a\": 1, \"b\": 1}", ask("agent", messages, "erik", 1L, List.of("echo"), false, null, null).getString("outputString"));
        assertEquals(1, messages.length());

        List<List<String>> prompted = new ArrayList<>();
        // With filtering on, the prompt function receives the names of the tools kept for this
        // query, here only get-sum.
        JSONObject result = ask("agent", messages, "erik", 1L, null, true, names -> {
            prompted.add(names);
            return "Use " + names;
        }, null);
        assertEquals(List.of("get-sum"), prompted.get(0));
        assertTrue(result.getString("outputString").contains("The sum of 1 and 1 is 2."), result.toString());
    }

    @Test
    void toolTriggerCountSkipsFurtherCallsAndAsksToContinue() {
        bridge.initializeAgentConnection("limited", Map.of(), "finn", 1L);
        JSONArray messages = userMessage("get-sum {\"a\": 1, \"b\": 1} then echo {\"message\": \"hi\"}");
        JSONObject result = ask("limited", messages, "finn", 1L, null, false, null, null);

        // With a limit of 1, the first call runs and the second is answered with the skip text
        // instead of running.
        JSONArray toolResults = messages.getJSONObject(2).getJSONArray("tool_results");
        assertTrue(toolResults.getJSONObject(0).getBoolean("is_success"));
        assertEquals("Tool Call Skipped: Maximum tool call iterations reached", toolResults.getJSONObject(1).getString("content"));
        assertTrue(result.getString("outputString").startsWith("You have more tool calls to execute."), result.toString());
    }

    @Test
    void closedConnectionNoLongerRunsTools() {
        bridge.initializeAgentConnection("agent", Map.of(), "gina", 1L);
        bridge.closeAgentConnection("agent", "gina", 1L);
        // After close the session has no clients, so the connector's missing-connection error
        // reaches the output.
        assertTrue(ask("agent", userMessage("get-sum {\"a\": 1, \"b\": 1}"), "gina", 1L, null, false, null, null)
                .getString("outputString").startsWith("Error executing tool: No open connection"));
    }

    @Test
    void reloadReadsToolsAddedOnTheServer() {
        server.server.addTool(server.tool("added", "{}", args -> "added"));
        // Tools are listed once, so a tool added on the server stays unseen until reloadServer
        // lists the tools again.
        assertFalse(bridge.getAvailableTools("test").containsKey("added"));
        bridge.reloadServer(Map.of());
        assertTrue(bridge.getAvailableTools("test").containsKey("added"));
    }

    @Test
    void unknownBrokenAndRemovedAgentsAreRejected() {
        // An agent name that was never registered is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> bridge.initializeAgentConnection("nobody", Map.of(), "hans"));

        HashMap<String, JSONObject> agents = new LinkedHashMap<>();
        // broken has no apiKey, so opening its connection must fail, while temporary has one and
        // connects.
        agents.put("broken", new JSONObject().put("llmConfig", new JSONObject().put("provider", "openai")).put("clientConfig", new JSONObject()));
        agents.put("temporary", new JSONObject().put("llmConfig", new JSONObject().put("provider", "openai").put("apiKey", "key"))
                .put("clientConfig", new JSONObject()));
        bridge.initializeMcpAgents(agents);
        assertThrows(IllegalArgumentException.class, () -> bridge.initializeAgentConnection("broken", Map.of(), "hans"));

        assertEquals("success", bridge.initializeAgentConnection("temporary", Map.of(), "hans").getString("status"));
        bridge.removeAgent("temporary");
        // Once removed, the agent is unknown again, so queries to it throw.
        assertThrows(IllegalArgumentException.class, () -> ask("temporary", userMessage("hi"), "hans", 1L, null, false, null, null));
    }
}
