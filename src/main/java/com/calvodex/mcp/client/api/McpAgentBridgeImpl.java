package com.calvodex.mcp.client.api;

import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.wrapper.McpAgentIntegrator;

import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpAgentBridgeImpl implements McpAgentBridgeInterface {
    private static final Logger LOGGER = Logger.getLogger(McpAgentBridgeImpl.class.getName());

    /**
     * Shared by every instance of this class and keyed by agent name. Entries are added only by
     * initializeMcpAgents and removed only by removeAgent.
     */
    private static Map<String, McpAgentIntegrator> mcpAgentIntegratorMap;

    /**
     * Initializes the MCP servers from the given configuration path and loads the available tools.
     */
    @Override
    public JSONObject initializeAndLoadTools(String serverConfigPath, String appBaseURI, Map<String, String> customHeaders, 
        Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut) {
        JSONObject statusObject = new JSONObject();
        // Starts as "failure", so every path except a normal return from initialize reports
        // failure, including a null or empty config path.
        statusObject.put("status", "failure");
        
        // The integrator is closed when this block exits, whether initialize returned or threw.
        // Exceptions other than McpClientException still reach the caller after the close.
        try (McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator()) {
            if (serverConfigPath != null && !serverConfigPath.isEmpty()) {
                mcpAgentIntegrator.initialize(serverConfigPath, appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeOut);
                statusObject.put("status", "success");
            } else {
                LOGGER.warning("Server configuration path is empty");
            }
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing Mcp Integrator", e);
            // Any McpClientException gives 503, except one whose message contains "No subject
            // alternative", which gives 495.
            statusObject.put("status_code", 503);
            if(e.getMessage() != null && e.getMessage().contains("No subject alternative")) {
                statusObject.put("status_code", 495);
            }
        }
        
        return statusObject;
    }

    @Override
    public Map<String, String> getAvailableTools(String serverName) {
        return McpServerConnector.getAvailableTools(serverName);
    }
    
    /**
     * Intializes the agents for the clients using the provided configuration.
     */
    @Override
    public void initializeMcpAgents(HashMap<String, JSONObject> agentsVsConfig) {
        // An exception skips only its own agent. It can come from a missing llmConfig or
        // clientConfig object, a missing provider or apiKey, or a non-numeric value, and is only
        // logged.
        if(mcpAgentIntegratorMap == null) {
            mcpAgentIntegratorMap = new HashMap<>();
        }
        for (String agent : agentsVsConfig.keySet()) {
            try {
                // An agent already in the map is skipped, so a new configuration for it is
                // ignored. Call removeAgent first to replace it.
                if (!mcpAgentIntegratorMap.containsKey(agent)) {
                    JSONObject config = agentsVsConfig.get(agent);
                    
                    // Extract LLM configuration
                    JSONObject llmConfig = config.optJSONObject("llmConfig");
                    LlmConfiguration llmConfiguration = convertToLlmConfiguration(llmConfig);
                    
                    // Extract client configuration
                    JSONObject clientConfig = config.optJSONObject("clientConfig");
                    McpConnectivityConfiguration connectivityConfiguration = convertToClientConfiguration(clientConfig);
                    
                    // Create McpAgentIntegrator with appropriate configuration
                    McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator(connectivityConfiguration, llmConfiguration);
                    mcpAgentIntegratorMap.put(agent, mcpAgentIntegrator);
                    LOGGER.log(Level.INFO, "Initialized Mcp Integrator for agent: {0}", agent);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while initializing the Mcp Integrator for agent: " + agent, e);
            }
        }
    }

    /**
     * Removes an agent by its name.
     */
    @Override
    public void removeAgent(String agent) {
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            // The agent is removed before close, so its name is gone from the map even if close
            // fails.
            McpAgentIntegrator agentIntegrator = mcpAgentIntegratorMap.remove(agent);
            agentIntegrator.close();
            LOGGER.log(Level.INFO, "Removed Mcp Integrator for agent: {0}", agent);
        } else {
            LOGGER.log(Level.WARNING, "No Mcp Integrator found for agent: {0}", agent);
        }
    }

    /**
     * Gets the McpAgentIntegrator for a given agent name.
     */
    private McpAgentIntegrator getMcpAgentIntegrator(String agent) {
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            return mcpAgentIntegratorMap.get(agent);
        } else {
            // This exception is unchecked, so callers that catch only McpClientException pass it
            // on to their own callers.
            throw new IllegalArgumentException("Mcp Integrator not initialized for agent: " + agent);
        }
    }

    /**
     * Queries the LLM with tools for a given agent, context, and messages.
     * The method handles tool filtering and execution based on the provided parameters.
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, 
                                    List<String> scopedTools, String userId,
                                    boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
                                    Function<JSONObject, String> dynamicPIIHandlingFunction,
                                    HashMap<String, String> extraConfig) {
        // Without a session id the call uses session 1, so all such callers share that session.
        return queryLlmWithTools(agent, messages, context, scopedTools, userId, 1L, isToolFilteringRequired, 
                                dynamicPromptFunction, dynamicPIIHandlingFunction, extraConfig);
    }
    
    /**
     * Queries the LLM with tools for a given agent, context, and messages.
     * This method includes a session ID for enhanced tracking and management.
     * The method handles tool filtering and execution based on the provided parameters.
     *
     * @param agent                   The agent identifier to determine which client configuration to use
     * @param messages                The JSON array of messages from the user
     * @param context                 The context string for the query
     * @param scopedTools             List of scoped tool names to filter available tools
     * @param userId                  The user ID for whom the query is being executed
     * @param sessionId               The session ID for tracking the current session
     * @param isToolFilteringRequired Flag indicating whether tool filtering is required
     * @param dynamicPromptFunction   Function to dynamically generate prompts based on filtered tools
     * @param dynamicPIIHandlingFunction Function to handle PII data dynamically in the JSON result
     * @param extraConfig             Extra configuration passed on with the query
     * @return JSONObject containing the result of the query execution, or null on failure
     */
    @Override
    public JSONObject queryLlmWithTools(String agent, JSONArray messages, String context, 
                                    List<String> scopedTools, String userId, Long sessionId,
                                    boolean isToolFilteringRequired, Function<List<String>, String> dynamicPromptFunction,
                                    Function<JSONObject, String> dynamicPIIHandlingFunction,
                                    HashMap<String, String> extraConfig) {
        List<McpSchema.Tool> toolInfoList = new ArrayList<>();
        try {
            // An unknown agent throws IllegalArgumentException. It is not caught here, so it
            // reaches the caller instead of producing null.
            McpAgentIntegrator mcpAgentIntegrator = getMcpAgentIntegrator(agent);

            // getting all tools if scoped tools are null
            if (scopedTools == null) {
                toolInfoList = mcpAgentIntegrator.getAvailableTools();
            }
            // filtering the tools according to the scope provided
            else {
                for (McpSchema.Tool tool : mcpAgentIntegrator.getAvailableTools()) {
                    // Names must match exactly. Scoped names with no matching tool are ignored.
                    if (scopedTools.contains(tool.name())) {
                        toolInfoList.add(tool);
                    }
                }
            }
            return mcpAgentIntegrator.queryLlmWithTools(messages, context, toolInfoList, userId, sessionId, 
                                                isToolFilteringRequired, dynamicPromptFunction, dynamicPIIHandlingFunction, extraConfig);
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Exception while querying with tools", e);
            // Failure is signalled to the caller by null rather than by a status object.
            return null;
        }
    }
    
    /**
     * Initializes an agent connection to the MCP servers for a specific user.
     * It connects to the servers associated with the agent.
     * 
     * @param agent The agent identifier
     * @param customHeaders Custom headers to be sent with every request
     * @param userId The user ID for whom the agent connection is being initialized
     * @return JSONObject containing the status of the initialization
     */
    @Override
    public JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId) {
        // Uses session 1; closeAgentConnection without a session id uses the same value.
        return initializeAgentConnection(agent, customHeaders, userId, 1L);
    }

    /**
     * Initializes an agent connection to the MCP servers for a specific user.
     * This method includes a session ID for enhanced tracking and management.
     * It connects to the servers associated with the agent.
     * 
     * @param agent The agent identifier
     * @param customHeaders Custom headers to be sent with every request
     * @param userId The user ID for whom the agent connection is being initialized
     * @param sessionId The session ID for tracking the current session
     * @return JSONObject containing the status of the initialization
     */
    @Override
    public JSONObject initializeAgentConnection(String agent, Map<String, String> customHeaders, String userId, Long sessionId) {
        JSONObject statusObject = new JSONObject();
        statusObject.put("status", "failure");
        LOGGER.log(Level.INFO, "Initializing agent connection for user ID: {0} session ID: {1}", new Object[]{userId, sessionId});
        try {
            getMcpAgentIntegrator(agent).connectToServers(userId, sessionId, customHeaders);
            statusObject.put("status", "success");
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Error initializing agent connection for user ID: {0} session ID: {1}", new Object[]{userId, sessionId});
            LOGGER.log(Level.SEVERE, "", e);
            // Uses the same status codes as initializeAndLoadTools.
            statusObject.put("status_code", 503);
            if(e.getMessage() != null && e.getMessage().contains("No subject alternative")) {
                statusObject.put("status_code", 495);
            }
        }
        return statusObject;
    }

    /**
     * Reconnects to the MCP servers.
     * @param customHeaders Custom headers to be sent with every request
     */
    @Override
    public void reloadServer(Map<String, String> customHeaders) {
        // Uses a fresh integrator rather than any agent in the map, and closes it once the
        // reconnect returns or fails. Every exception is logged and swallowed.
        try (McpAgentIntegrator mcpAgentIntegrator = new McpAgentIntegrator()) {
            mcpAgentIntegrator.connectToServers(true, customHeaders);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when trying to reload the ", e);
        }
    }

    /**
     * Close the agent connection for the specified agent and user.
     * This method is used to release resources associated with the agent's connection to the servers.
     *
     * @param agent  The agent identifier
     * @param userId The user ID for whom the agent connection is being closed
     */
    @Override
    public void closeAgentConnection(String agent, String userId) {
        // Session 1 matches the default used when the connection was opened without a session id.
        closeAgentConnection(agent, userId, 1L);
    }

    /**
     * Close the agent connection for the specified agent and user with a session ID.
     * This method is used to release resources associated with the agent's connection to the servers.
     *
     * @param agent     The agent identifier
     * @param userId    The user ID for whom the agent connection is being closed
     * @param sessionId The session ID for tracking the current session
     */
    @Override
    public void closeAgentConnection(String agent, String userId, Long sessionId) {
        if (mcpAgentIntegratorMap != null && mcpAgentIntegratorMap.containsKey(agent)) {
            try {
                McpAgentIntegrator mcpAgentIntegrator = mcpAgentIntegratorMap.get(agent);
                // Only this user and session are disconnected. The integrator stays in the map for
                // later connections, unlike removeAgent.
                mcpAgentIntegrator.disconnectFromServers(userId, sessionId);
                LOGGER.log(Level.INFO, "Closed connection for agent: {0}", agent);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error closing connection for agent: " + agent, e);
            }
        } else {
            LOGGER.log(Level.WARNING, "No active connection found for agent: {0}", agent);
        }
    }

    /**
     * Converts JSONObject LLM configuration to LlmConfiguration object.
     *
     * @param llmConfig The JSONObject containing LLM configuration
     * @return LlmConfiguration object
     */
    private LlmConfiguration convertToLlmConfiguration(JSONObject llmConfig) {
        LlmConfiguration config = new LlmConfiguration();
        // Provider and apiKey are required: getString throws JSONException when either is absent,
        // and a null llmConfig fails here too. Either failure skips the agent in initializeMcpAgents.
        config.setProvider(llmConfig.getString("provider"));
        config.setApiKey(llmConfig.getString("apiKey"));
        
        // Optional keys that are absent keep whatever LlmConfiguration starts with.
        if(llmConfig.has("organizationId")) {
            config.setOrganizationId(llmConfig.getString("organizationId"));
        }
        if(llmConfig.has("model")) {
            config.setModel(llmConfig.getString("model"));
        }
        if(llmConfig.has("maxTokens")) {
            config.setMaxTokens(llmConfig.getInt("maxTokens"));
        }
        if(llmConfig.has("configPath")) {
            config.setConfigPath(llmConfig.getString("configPath"));
        }
        return config;
    }

    /**
     * Converts JSONObject client configuration to McpConnectivityConfiguration object.
     *
     * @param clientConfig The JSONObject containing client configuration
     * @return McpConnectivityConfiguration object
     */
    private McpConnectivityConfiguration convertToClientConfiguration(JSONObject clientConfig) {
        McpConnectivityConfiguration.Builder builder = new McpConnectivityConfiguration.Builder();
        
        // Absent keys leave the builder's own defaults. A null clientConfig throws here.
        if(clientConfig.has("defaultPoolSize")) {
            builder.defaultPoolSize(clientConfig.getInt("defaultPoolSize"));
        }
        if(clientConfig.has("maxPoolSize")) {
            builder.maxPoolSize(clientConfig.getInt("maxPoolSize"));
        }
        if(clientConfig.has("idleTimeout")) {
            // Timeouts are whole seconds: "idleTimeout": 30 becomes Duration.ofSeconds(30), and
            // getInt truncates a value such as 2.5 to 2.
            builder.idleTimeout(Duration.ofSeconds(clientConfig.getInt("idleTimeout")));
        }
        if(clientConfig.has("connectionTimeout")) {
            builder.connectionTimeout(Duration.ofSeconds(clientConfig.getInt("connectionTimeout")));
        }
        if(clientConfig.has("requestTimeout")) {
            builder.requestTimeout(Duration.ofSeconds(clientConfig.getInt("requestTimeout")));
        }
        if(clientConfig.has("initializationTimeout")) {
            builder.initializationTimeout(Duration.ofSeconds(clientConfig.getInt("initializationTimeout")));
        }
        if(clientConfig.has("toolTriggerCount")) {
            builder.toolTriggerCount(clientConfig.getInt("toolTriggerCount"));
        }
        return builder.build();
    }

}
