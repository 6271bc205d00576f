/*
 * Runs one chat turn through the bridge. It loads the servers and their tools, registers one agent
 * from JSON settings, opens that agent's connection for a user, asks one question, then closes the
 * connection and removes the agent. Each step rests on the one before, so the order cannot change.
 */
package com.calvodex.mcp.client.example;

import com.calvodex.mcp.client.api.McpAgentBridgeImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one agent end to end against the MCP server named in example/servers.json.
 * Usage: AgentExample [appBaseURI] message
 */
public class AgentExample {

    public static void main(String[] args) {
        // With two or more arguments the first is the base URI that relative server URLs are
        // resolved against; with one argument a local default is used.
        String appBaseURI = args.length > 1 ? args[0] : "http://localhost:3001";
        // The message is always the last argument, so it is found whether or not a base URI is
        // given.
        String message = args[args.length - 1];
        McpAgentBridgeImpl bridge = new McpAgentBridgeImpl();

        System.out.println(bridge.initializeAndLoadTools("example/servers.json", appBaseURI, Map.of(), Map.of(), null));
        System.out.println("Tools: " + bridge.getAvailableTools("everything"));

        JSONObject llmConfig = new JSONObject().put("provider", "openai").put("apiKey", "example-key")
                .put("model", "gpt-4.1").put("configPath", "example/platformai.json");
        HashMap<String, JSONObject> agents = new HashMap<>();
        agents.put("assistant", new JSONObject().put("llmConfig", llmConfig)
                .put("clientConfig", new JSONObject().put("toolTriggerCount", 5)));
        bridge.initializeMcpAgents(agents);

        System.out.println(bridge.initializeAgentConnection("assistant", Map.of(), "user-1"));
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", message));
        JSONObject result = bridge.queryLlmWithTools("assistant", messages, "You are a helpful assistant.", null, "user-1",
                false, null, null, new HashMap<>());
        System.out.println("outputString: " + result.getString("outputString"));
        System.out.println("status: " + result.getString("status"));
        System.out.println("usageStats: " + result.opt("usageStats"));

        bridge.closeAgentConnection("assistant", "user-1");
        bridge.removeAgent("assistant");
    }
}
