/*
 * Declares the calls a host application makes: load the servers once, register agents from JSON
 * settings, open and close a connection per agent and user, and run queries in which the LLM can
 * call the servers' tools. Each method that takes a sessionId has a twin without one, for callers
 * that keep a single connection per user.
 */
package com.calvodex.mcp.client.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public API of the library: loads MCP servers and runs LLM agents over their tools.
 */
public interface McpAgentBridgeInterface {

    JSONObject initializeAndLoadTools(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders,
        Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut);

    Map<String, String> getAvailableTools(String serverName);

    /**
     * Keyed by agent name; each value holds an llmConfig object and a clientConfig object.
     */
    void initializeMcpAgents(HashMap<String, JSONObject> agentsVsConfig);

    void removeAgent(String agent);

    /**
     * Status and output come back in the returned JSONObject; the example reads outputString,
     * status and usageStats from it.
     */
    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context,
                                 List<String> scopedTools, String userId,
                                 boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
                                 Function<JSONObject, String> dynamicPIIHandlingFunction,
                                 HashMap<String, String> extraConfig);

    JSONObject queryLlmWithTools(String agent, JSONArray messages, String context,
                                 List<String> scopedTools, String userId, Long sessionId,
                                 boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
                                 Function<JSONObject, String> dynamicPIIHandlingFunction,
                                 HashMap<String, String> extraConfig);

    JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId);

    JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId, Long sessionId);

    void reloadServer(Map<String, String> customHeaders);

    void closeAgentConnection(String agent, String userId);

    void closeAgentConnection(String agent, String userId, Long sessionId);
}
