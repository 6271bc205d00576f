package com.calvodex.mcp.client.wrapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.mcp.client.McpServerConnector;
import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.service.LlmProvider;
import com.calvodex.mcp.client.service.impl.PlatformAIProvider;
import com.calvodex.mcp.client.util.HallucinationHandler;
import com.zoho.platformai.pii.PIIMaskingHandler;

import io.modelcontextprotocol.spec.McpSchema;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * **McpAgentIntegrator**.
 * This wrapper combines the MCP server connector with an LLM provider
 * to run tool-assisted LLM queries.
 */
public class McpAgentIntegrator implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(McpAgentIntegrator.class.getName());

    protected McpServerConnector serverConnector;
    protected McpConnectivityConfiguration connectivityConfiguration;
    protected LlmConfiguration llmConfiguration;
    protected volatile boolean isInitialized = false;
    protected volatile boolean isShutdown = false;

    // Metrics for monitoring
    private final Map<String, Long> metrics = new ConcurrentHashMap<>();

    // -------------------------------------------------------------------------
    //  Constructor
    // -------------------------------------------------------------------------

    /**
     * Creates a new McpAgentIntegrator with the specified configuration.
     *
     * @param connectivityConfiguration The connectivityConfiguration object containing all settings
     * @param llmConfiguration The llmConfiguration object for LLM settings
     * @throws IllegalArgumentException if configuration is null
     */
    public McpAgentIntegrator(McpConnectivityConfiguration connectivityConfiguration, LlmConfiguration llmConfiguration) {
        if (connectivityConfiguration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }
        this.connectivityConfiguration = connectivityConfiguration;
        // llmConfiguration may be null here; it is checked only when querying.
        this.llmConfiguration = llmConfiguration;
        this.serverConnector = new McpServerConnector(connectivityConfiguration);
        this.isInitialized = true;
        LOGGER.info("McpAgentIntegrator initialized with configuration: " + connectivityConfiguration);
    }

    /**
     * Creates a new McpAgentIntegrator with default configuration.
     * <p><strong>Note:</strong> When using the default constructor, you must call {@link #initialize(String, String, Map, Map, Long)}
     * to initialize the instance before use.</p>
     *
     * @see #initialize(String, String, Map, Map, Long)
     */
    public McpAgentIntegrator() {
        this.isInitialized = false;
        this.connectivityConfiguration = McpConnectivityConfiguration.defaultConfiguration();
        this.serverConnector = new McpServerConnector(connectivityConfiguration);
        LOGGER.info("MCP Agent Integrator initialized with default configuration");
    }

    // -------------------------------------------------------------------------
    //  Lifecycle Operations
    // -------------------------------------------------------------------------

    /**
     * Initializes all MCP servers and establishes connections.
     * <p>
     * If the instance is already initialized, this method only logs a warning and returns.
     * </p>
     *
     * @param serverConfigPath Path to the server configuration file
     * @param appBaseURI Base URI for the application
     * @param customHeaders Custom headers (optional)
     * @param toolCallHeaders Headers used for tool calls (optional)
     * @param apiRequestTimeOut API request timeout in milliseconds (optional)
     * @throws McpClientException if initialization or connection fails
     */
    public synchronized void initialize(
        String serverConfigPath, String appBaseURI,
        Map<String, String> customHeaders, Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut
    ) throws McpClientException {
        // The constructor that takes a configuration already sets isInitialized, so for such
        // instances this method only logs.
        if (isInitialized) {
            LOGGER.warning("McpAgentIntegrator is already initialized");
            return;
        }
        try {
            LOGGER.info("Initializing MCP Agent Integrator...");
            initializeServers(serverConfigPath, appBaseURI, customHeaders, toolCallHeaders, apiRequestTimeOut);
            LOGGER.info("MCP Agent Integrator initialized successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize MCP Agent Integrator", e);
            throw new McpClientException(e);
        }
    }

    /**
     * Initializes all MCP servers from configuration.
     * 
     * @param serverConfigPath Path to the server configuration file
     * @param appBaseURI Base URI for the application
     * @param customHeaders Custom headers (optional)
     * @param toolCallHeaders Headers used for tool calls (optional)
     * @param apiRequestTimeOut API request timeout in milliseconds (optional)
     * @throws McpClientException if initialization fails
     */
    private void initializeServers(
        String serverConfigPath, String appBaseURI,
        Map<String, String> customHeaders, Map<String, Map<String, String>> toolCallHeaders, Long apiRequestTimeOut
    ) throws McpClientException {
        serverConnector.initialize(serverConfigPath, appBaseURI, toolCallHeaders, apiRequestTimeOut);
        connectToServers(customHeaders);
        // The flag is set only after both steps succeed. If either step fails, initialize can be
        // called again.
        this.isInitialized = true;
    }

    /**
     * Connect to the servers.
     */
    public void connectToServers(Map<String, String> customHeaders) throws McpClientException {
        connectToServers(null, null, false, customHeaders);
    }

    /**
     * Connect to the servers.
     */
    public void connectToServers(String userId, Long sessionId, Map<String, String> customHeaders) throws McpClientException {
        connectToServers(userId, sessionId, false, customHeaders);
    }

    public void connectToServers(boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException {
        connectToServers(null, null, isToolReloadRequired, customHeaders);
    }
    
    public void connectToServers(String userId, Long sessionId, boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException {
        try {
            LOGGER.info("Connecting to MCP servers...");
            // A null userId connects and registers tools for all servers. Otherwise connections
            // are made for that user and session.
            if (userId == null) {
                serverConnector.connectAndRegisterToolsFromServers(isToolReloadRequired, customHeaders);
            }
            else {
                serverConnector.connectToServers(userId, sessionId, isToolReloadRequired, customHeaders);
            }
            LOGGER.info("Connected to all MCP servers successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to connect to initialized MCP servers", e);
            throw new McpClientException(e);
        }
    }

    /**
     * Disconnect from all servers and clean up.
     */
    public void disconnectFromServers(String userId, Long sessionId) {
        // Nothing happens before initialization. Disconnect failures are logged, not thrown.
        if (!isInitialized) {
            LOGGER.warning("McpAgentIntegrator is not initialized, cannot disconnect");
            return;
        }
        try {
            LOGGER.info("Disconnecting from MCP servers...");
            serverConnector.disconnectFromServers(userId, sessionId);
            LOGGER.info("Disconnected from all MCP servers successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to disconnect from MCP servers", e);
        }       
    }

    // -------------------------------------------------------------------------
    //  Tool Operations
    // -------------------------------------------------------------------------

    /**
     * Get all tools available across all servers.
     * 
     * @return List of available tools
     * @throws McpClientException if retrieval fails
     */
    public List<McpSchema.Tool> getAvailableTools() throws McpClientException {
        try {
            // The tools are copied into a new list, so the caller cannot change the connector's
            // map through it.
            return new ArrayList<>(serverConnector.getAvailableTools().values());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to retrieve available tools", e);
            throw new McpClientException("Failed to retrieve tools", e);
        }
    }

    /**
     * Execute a specific tool by name.
     * 
     * @param toolName Name of the tool to execute
     * @param parameters Parameters for the tool
     * @param userId User the tool is executed for (optional)
     * @param sessionId Session the tool is executed in (optional)
     * @return The result of the tool execution
     * @throws McpClientException if tool execution fails
     */
    public McpSchema.CallToolResult executeTool(String toolName, String parameters, String userId, Long sessionId) throws McpClientException {
        try {
            LOGGER.fine("Executing tool: " + toolName + " with parameters: " + parameters);
            McpSchema.CallToolResult result = serverConnector.executeTool(toolName, parameters, userId, sessionId);
            LOGGER.fine("Tool execution completed successfully: " + toolName);
            return result;
        } catch (McpClientException e) {
            LOGGER.log(Level.SEVERE, "Failed to execute tool: " + toolName, e);
            throw e;
        }
    }

    /**
     * Uses the user's input question and context, 
     * then queries the llm with the available tools 
     * and returns the output.
     * 
     * @param messages Messages holding the conversations
     * @param context Context to be passed to the llm
     */
    public JSONObject queryLlmWithTools(JSONArray messages, String context, List<McpSchema.Tool> tools,
               String userId, Long sessionId, boolean filterTools, Function<List<String>, String> dynamicPromptFunction, 
                Function<JSONObject, String> dynamicPIIHandlingFunction, HashMap<String, String> extraConfig) throws McpClientException {

        // The response starts as a failure until the provider fills it.
        JSONObject queryLlmWithToolsResponse = new JSONObject().put("status", "failure");

        // Ensure the LLM provider is properly initialized
        if (llmConfiguration == null) {
            throw new IllegalArgumentException("LLM configuration cannot be null");
        }

        if (messages == null || messages.isEmpty()) {
            throw new IllegalArgumentException("Messages cannot be null or empty");
        }

        LOGGER.fine("Querying LLM with tools. Provider: " + llmConfiguration.getProvider() + ", Model: " + llmConfiguration.getModel());

        LlmProvider chatCompletionsProvider = getLlmProvider(extraConfig);

        // messages is the caller's history and is only appended to. tempMessages is the masked
        // working copy that is sent to the LLM.
        JSONArray tempMessages = new JSONArray(messages.toList());

        tempMessages = (JSONArray) maskMessages(tempMessages);
        LOGGER.log(Level.INFO, "Messages being sent to LLM: {0}", tempMessages.toString(4).strip());

        String outputString;
        // Extract only user and assistant messages (excluding tool_calls assistant messages)
        JSONArray userAssistantMessages = new JSONArray();
        for (int i = 0; i < tempMessages.length(); i++) {
            JSONObject messageObj = tempMessages.getJSONObject(i);
            String role = messageObj.getString("role");
            if ("user".equalsIgnoreCase(role) ||
                ("assistant".equalsIgnoreCase(role) && !messageObj.has("tool_calls"))) {
                userAssistantMessages.put(messageObj);
            }
        }
        
        int toolCallCount = 0;
        int maxToolCalls = connectivityConfiguration.getToolTriggerCount();
        boolean isConfirmationRequested = false;
        try {
            // The loop exits only on a failure status, on a reply without tool_calls or to the
            // confirmation request, or through an exception.
            while (true) {
                // The first round was already masked above. Later rounds must mask again because
                // tool calls, tool results and prompts have been appended since.
                if (toolCallCount > 0) {
                    tempMessages = (JSONArray) maskMessages(tempMessages);
                    LOGGER.log(Level.INFO, "Messages being sent to LLM: {0}", tempMessages.toString(4).strip());
                }

                List<McpSchema.Tool> filteredTools = new ArrayList<>();
                List<String> filteredToolNames = new ArrayList<>();
                if (filterTools) {
                    JSONObject lastMsg = tempMessages.getJSONObject(tempMessages.length() - 1);
                    String role = lastMsg.getString("role");
                    String query = "";
                    // After a tool round, the query is the tool output prefixed by the user and
                    // assistant history. For a user message it is the history alone. For any other
                    // role the query stays empty.
                    if ("tool".equalsIgnoreCase(role)) {
                        JSONArray toolResultsArray = lastMsg.getJSONArray("tool_results");
                        for (int i = 0; i < toolResultsArray.length(); i++) {
                            query += toolResultsArray.getJSONObject(i).getString("content") + "\n";
                        }
                        if (!query.isEmpty())
                            query = userAssistantMessages + "\n" + query;
                    } else if ("user".equalsIgnoreCase(role)) {
                        query = userAssistantMessages.toString();
                    }
                    filteredTools = toolFiltering(query, chatCompletionsProvider, queryLlmWithToolsResponse);
                }

                // An empty filter result, or filterTools set to false, sends every tool the caller
                // passed in. filteredToolNames then stays empty, so no dynamic prompt is added.
                if (filteredTools.isEmpty())
                    filteredTools = tools;
                else {
                    // The filter chooses from all server tools, so this step keeps only names that
                    // are also in the caller's tools list, in the filter's order.
                    List<McpSchema.Tool> newFilteredTools = new ArrayList<>();
                    filteredTools.forEach(tool -> {
                        String toolName = tool.name();
                        for (McpSchema.Tool toolInfo : tools) {
                            if (toolInfo.name().equals(toolName)) {
                                newFilteredTools.add(toolInfo);
                                filteredToolNames.add(toolName);
                            }
                        }
                    });
                    LOGGER.info("Tools are filtered based on the query and scope. Tools sent to LLM: " + filteredToolNames);
                    filteredTools = newFilteredTools;
                }

                if (dynamicPromptFunction != null && !filteredToolNames.isEmpty()) {
                    String dynamicPrompt = dynamicPromptFunction.apply(filteredToolNames);
                    // context is reassigned across rounds. The contains check stops the same
                    // dynamic prompt from being appended twice.
                    if (dynamicPrompt != null && !dynamicPrompt.trim().isEmpty() && !context.contains(dynamicPrompt))
                        context += "\n" + dynamicPrompt;
                }

                JSONArray toolsToUse = chatCompletionsProvider.convertToolsToLLMFormat(filteredTools);
                // The provider writes its result into the object passed in; status and message are
                // read from it afterwards. Unmasking then replaces it with a new object, which is
                // passed on the next round.
                chatCompletionsProvider.queryWithTools(tempMessages, context, toolsToUse, queryLlmWithToolsResponse);

                queryLlmWithToolsResponse = (JSONObject) unmaskMessages(queryLlmWithToolsResponse);
                String status = queryLlmWithToolsResponse.getString("status");

                // On failure, "message" is a string. On success, it is an object.
                if ("failure".equalsIgnoreCase(status)) {
                    outputString = queryLlmWithToolsResponse.getString("message");
                    break;
                }
                JSONObject messageObject = queryLlmWithToolsResponse.getJSONObject("message");
                boolean isToolCall = messageObject.has("tool_calls");
                LOGGER.log(Level.INFO, "Is the response a tool call? {0}", isToolCall);
                if (!isToolCall) {
                    outputString = messageObject.getString("content");
                    break;
                }
                // Tool calls in reply to the confirmation request would all be skipped, so the loop
                // ends with the reply's content.
                if (isConfirmationRequested) {
                    outputString = messageObject.optString("content");
                    break;
                }

                // cleaning up the wrong json output messages. When every call's arguments already
                // parse, the message is kept as it is, so that no value in them is altered. An
                // escaped backslash ("C:\\temp") is not taken for the start of an escape.
                ObjectMapper mapper = new ObjectMapper();
                boolean isWrongJson = false;
                for (Object toolCall : messageObject.getJSONArray("tool_calls")) {
                    try {
                        mapper.readTree(((JSONObject) toolCall).getJSONObject("function").getString("arguments"));
                    } catch (JsonProcessingException e) {
                        isWrongJson = true;
                    }
                }
                JSONObject cleanMessageObject = !isWrongJson ? new JSONObject(messageObject.toString()) : new JSONObject(messageObject.toString()
                                                                        .replaceAll("(?<!\\\\)\\\\t", "")
                                                                        .replaceAll("(?<!\\\\)\\\\\\\\n", " ")
                                                                        .replaceAll("(?<!\\\\)\\\\n", "")
                                                                        .replaceAll("(?<!\\\\)\\\\r", "")
                                                                        .replaceAll(" +", " ").trim());

                JSONArray toolCalls = cleanMessageObject.getJSONArray("tool_calls");

                // Persists the message to messages parameter passed as chat history
                messages.put(cleanMessageObject);
                tempMessages.put(cleanMessageObject);
                
                // Build tool_results array with all results instead of separate tool messages
                JSONArray toolResultArray = new JSONArray();
                boolean isMaxToolCallReached = false;
                for (Object toolCall : toolCalls) {
                    JSONObject toolCallJson = (JSONObject) toolCall;
                    String functionName = toolCallJson.getJSONObject("function").getString("name");
                    // toolCallCount counts executed tool calls across all rounds. Once it reaches
                    // maxToolCalls, this call and every later call in the batch are answered with a
                    // skipped result. Example: with a limit of 3, a first reply with 2 calls runs
                    // both (count 2). A second reply with 2 calls runs the first (count 3) and
                    // skips the second.
                    if (toolCallCount >= maxToolCalls) {
                        isMaxToolCallReached = true;
                        JSONObject toolResultNode = new JSONObject();
                        toolResultNode.put("id", toolCallJson.getString("id"));
                        toolResultNode.put("type", "function");
                        toolResultNode.put("content", "Tool Call Skipped: Maximum tool call iterations reached");
                        toolResultNode.put("name", functionName);
                        toolResultNode.put("is_success", false);
                        toolResultArray.put(toolResultNode);
                    }
                    if(!isMaxToolCallReached) {
                        LOGGER.fine("Going to call tool with the following details: " + toolCallJson.toString());
                        String argumentsString = toolCallJson.getJSONObject("function").getString("arguments");
                        // Missing closing braces are appended to truncated arguments. Example:
                        // {"a":{"b":1} has 2 opening and 1 closing brace, so one "}" is added.
                        // Braces inside string values are counted too, and surplus closing braces
                        // are left as they are.
                        long open = argumentsString.chars().filter(c -> c == '{').count();
                        long close = argumentsString.chars().filter(c -> c == '}').count();
                        long missing = open - close;
                        if (missing > 0) {
                            argumentsString += "}".repeat((int) missing);
                        }
                        // Get the schema from toolsToUse for the matching function
                        String schemaStr = "";
                        // The schema is found by a case-insensitive name match. If no tool
                        // matches, schemaStr stays empty.
                        for (int i = 0; i < toolsToUse.length(); i++) {
                            JSONObject funcObj = toolsToUse.getJSONObject(i).getJSONObject("function");
                            if (funcObj.getString("name").equalsIgnoreCase(functionName)) {
                                schemaStr = funcObj.getJSONObject("parameters").toString();
                                break;
                            }
                        }
                        JsonNode cleanResult = HallucinationHandler.structureJson(mapper.readTree(schemaStr), mapper.readTree(argumentsString));
                        if (cleanResult.get("errors").isEmpty()) {
                            LOGGER.info("JSON cleaning process is done successfully.");
                            argumentsString = cleanResult.get("json").toString();
                        } else {
                            LOGGER.info("JSON cleaning process FAILED!");
                            LOGGER.fine("Going to use the attempted cleaned JSON: " + cleanResult.get("json").toPrettyString());
                            // This json still fails validation against the schema, 
                            // but the attempted cleaned json is used as the argument string anyway.
                            argumentsString = cleanResult.get("json").toString();
                        }
                        JSONObject toolResultNode = new JSONObject();
                        try{
                            // Passing function name and resulting JSON string
                            McpSchema.CallToolResult toolResult = executeTool(functionName, argumentsString, userId, sessionId);
                            String toolResultString = serverConnector.getToolResultContentAsString(toolResult);
                            //Masks the PII from tool result
                            toolResultString = maskMessages(toolResultString).toString();

                            if (Boolean.TRUE.equals(toolResult.isError())) {
                                // Error results are expected to carry a TextContent as their first
                                // item. Any other type throws ClassCastException, which ends the
                                // whole query through the outer catch.
                                String errorContent = "[TOOL FAILURE] The tool produced a failed response. " +
                                        "Reason: " + ((McpSchema.TextContent) toolResult.content().get(0)).text() + "\n" +
                                        "Please review the error and do not assume success.";
                                toolResultNode.put("content", errorContent);
                                toolResultNode.put("is_success", false);
                            } else {
                                if (dynamicPIIHandlingFunction != null) {

                                    JSONObject toolCallResultForPIIHandling = new JSONObject();
                                    toolCallResultForPIIHandling.put("function_name", functionName);
                                    toolCallResultForPIIHandling.put("tool_call_result", toolResultString);

                                    String piiHandledToolResult = dynamicPIIHandlingFunction.apply(toolCallResultForPIIHandling);
                                    // A null or blank answer from the PII handler keeps the masked
                                    // result.
                                    if (piiHandledToolResult != null && !piiHandledToolResult.trim().isEmpty()) {
                                        toolResultString = piiHandledToolResult;
                                    }                                   
                                }

                                String successContent = "[TOOL SUCCESS] " + toolResultString +
                                        "\n Please review the response whether the tool has executed successfully " +
                                        "and the response is valid."; 
                                toolResultNode.put("content", successContent);
                                toolResultNode.put("is_success", true); 
                            }
                        } catch (McpClientException e) {
                            String toolResultString = "Error executing tool: " + e.getMessage();
                            // Handle the case where the mcpServer might've gone down
                            if (e.getCause() instanceof ConnectException)
                                toolResultString = "Connection error while executing tool: " + e.getMessage();
                            LOGGER.log(Level.SEVERE, toolResultString, e);
                            toolResultNode.put("content", toolResultString);
                            toolResultNode.put("is_success", false);
                        }
                        toolResultNode.put("id", toolCallJson.getString("id"));
                        toolResultNode.put("type", "function");
                        toolResultNode.put("name", functionName);
                        toolResultArray.put(toolResultNode);
                        toolCallCount++;
                    }
                }
                // Now add a single message with role:"tool" and all tool_results
                JSONObject toolMessageNode = new JSONObject();
                toolMessageNode.put("role", "tool");
                toolMessageNode.put("tool_results", toolResultArray);
                messages.put(toolMessageNode);
                tempMessages.put(toolMessageNode);
                // Max tool call reached - get summary and ask for approval to continue
                if (isMaxToolCallReached) {
                    JSONObject confirmationRequest = new JSONObject();
                    confirmationRequest.put("role", "assistant");
                    confirmationRequest.put("content", "You have more tool calls to execute. Please provide a brief summary of what has been done so far and what actions remain. Ask the user if they want to continue with the remaining actions.");
                    messages.put(confirmationRequest);
                    tempMessages.put(confirmationRequest);
                    isConfirmationRequested = true;
                }
            } //End of outer - while loop
        } catch (Exception e) {
            // Any exception yields "Error" with status failure, even after earlier rounds succeeded.
            outputString = "Error";
            queryLlmWithToolsResponse.put("status", "failure");
            LOGGER.log(Level.SEVERE, "Error while querying with tools", e);
        }
        LOGGER.info("LLM query completed successfully");
        LOGGER.log(Level.FINE, "Final output from LLM: {0}", outputString);
        // On failure this is the provider's message string; otherwise it is the final content.
        queryLlmWithToolsResponse.put("outputString", outputString);
        return queryLlmWithToolsResponse;
    }

    public List<McpSchema.Tool> toolFiltering(String query, LlmProvider chatCompletionsProvider,
                    JSONObject resultObject) throws McpClientException {
        JSONObject toolsDescription = new JSONObject();
        // Filtering considers every tool from all servers. The caller's list is applied later in
        // queryLlmWithTools.
        List<McpSchema.Tool> availableTools = this.getAvailableTools();
        availableTools.forEach(tool -> {
            toolsDescription.put(tool.name(), tool.description());
        });

        JSONArray filteredToolsFromLLM = chatCompletionsProvider.filterToolsForQuery(query, toolsDescription, resultObject);

        LOGGER.log(Level.INFO, "Tools filtered by LLM for given query: {0}", filteredToolsFromLLM);
        // Duplicate names are removed, keeping the first occurrence and its order.
        filteredToolsFromLLM = new JSONArray(filteredToolsFromLLM.toList().stream().distinct().toList()); 

        List<McpSchema.Tool> filteredTools = new ArrayList<>();
        filteredToolsFromLLM.forEach(tool -> {
            String toolName = tool.toString();
            for (McpSchema.Tool toolInfo : availableTools) {
                // Names are matched exactly and case-sensitively. Names unknown to the servers are
                // dropped.
                if (toolInfo.name().equals(toolName))
                    filteredTools.add(toolInfo);
            }
        });

        return filteredTools;
    }

    public LlmProvider getLlmProvider(HashMap<String, String> extraConfig) throws McpClientException {
        try{
            // A new provider is built for each call, using the given extraConfig.
            return new PlatformAIProvider(llmConfiguration, extraConfig);
        } catch (Exception e) {
            throw new McpClientException("Failed to get LLM provider: " + llmConfiguration.getProvider(), e);
        }
    }

    @Override
    public synchronized void close() {
        // close is idempotent. isShutdown is set only after the connector closes without error, so
        // a failed close can be retried.
        if (isShutdown) {
            return;
        }

        try {
            LOGGER.info("Shutting down MCP Agent Integrator...");

            if (serverConnector != null) {
                serverConnector.close();
            }

            isShutdown = true;
            LOGGER.info("MCP Agent Integrator shutdown completed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during shutdown", e);
        }
    }

    public void clearStaticData() {
        // This delegates to a static method, so its effect is not limited to this instance.
        McpServerConnector.clearStaticData();
    }

    // =====================================
    // PII Masking Utility Methods
    // =====================================

    private static String generateUniquePlaceholder(String identifier, String text) {
        String placeholder;
        int placeholderCounter = 0;
        do {
            // The placeholder is padded with spaces and numbered from 0. Example: identifier "Q"
            // gives " __Q0__ ", or " __Q1__ " if the text already contains " __Q0__ ". The loop
            // ends because a long enough placeholder cannot be contained in the finite text.
            placeholder = " __" + identifier + (placeholderCounter++) + "__ ";
        } while (text.contains(placeholder));
        return placeholder;
    }

    private static Object maskMessages(Object messageToBeMasked) {

        boolean isString = false;
        boolean isObject = false;
        String textToBeMasked;

        if (messageToBeMasked instanceof String) {
            textToBeMasked = (String) messageToBeMasked;
            isString = true;
        } else if (messageToBeMasked instanceof JSONObject) {
            textToBeMasked = messageToBeMasked.toString();
            isObject = true;
        } else if (messageToBeMasked instanceof JSONArray) {
            textToBeMasked = messageToBeMasked.toString();
        } else {
            // Other types are returned untouched. A null argument fails at getClass with a
            // NullPointerException, so callers must pass a value.
            LOGGER.log(Level.INFO, "No masking applied. Unsupported type: {0}",
                messageToBeMasked.getClass().getName());
            return messageToBeMasked;
        }
        LOGGER.log(Level.FINE, "Original Text (without masking and placeholder replacement): {0}", textToBeMasked);
        // Each placeholder is checked against the original text. When it is restored later, it
        // therefore cannot turn text that was already present into a quote, colon or bracket.
        String quotePlaceholder = generateUniquePlaceholder("Q", textToBeMasked);
        String colonPlaceholder = generateUniquePlaceholder("C", textToBeMasked);
        String greaterThanPlaceholder = generateUniquePlaceholder("OA", textToBeMasked);
        String lessThanPlaceholder = generateUniquePlaceholder("CA", textToBeMasked);
        String mailtoPlaceholder = generateUniquePlaceholder("MC", textToBeMasked);

        // JSON quotes, colons and angle brackets are swapped for placeholders before PII masking.
        // The placeholders are swapped back afterwards, so the text can still be parsed into the
        // same JSON type as the input.
        textToBeMasked = textToBeMasked.replace("mailto:", mailtoPlaceholder);
        textToBeMasked = textToBeMasked.replace("\"", quotePlaceholder);
        textToBeMasked = textToBeMasked.replace(":", colonPlaceholder);
        textToBeMasked = textToBeMasked.replace(">", greaterThanPlaceholder);
        textToBeMasked = textToBeMasked.replace("<", lessThanPlaceholder);
        String maskedText = PIIMaskingHandler.maskPII(textToBeMasked);

        // Restoring uses the same distinct placeholders that were set above. Each one maps back to
        // exactly one character sequence.
        String finalResult = maskedText.replace(quotePlaceholder, "\"");
        finalResult = finalResult.replace(colonPlaceholder, ":");
        finalResult = finalResult.replace(greaterThanPlaceholder, ">");
        finalResult = finalResult.replace(lessThanPlaceholder, "<");
        finalResult = finalResult.replace(mailtoPlaceholder, "mailto:");
        Object finalResultObj;
        // The result has the same type as the input: a String, a JSONObject, or otherwise a
        // JSONArray.
        if (isString) {
            finalResultObj = finalResult;
        } else if (isObject) {
            finalResultObj = new JSONObject(finalResult);
        } else {
            finalResultObj = new JSONArray(finalResult);
        }
      
        LOGGER.log(Level.FINE, "Final Result (with masking): {0}", finalResultObj);
        return finalResultObj;
    }
    private static Object unmaskMessages(Object messageObjToBeUnmasked) {
        // Only JSONObject responses are unmasked; anything else passes through unchanged.
        if (!(messageObjToBeUnmasked instanceof JSONObject)) {
            LOGGER.log(Level.INFO, "No unmasking applied. Unsupported type: {0}",
                messageObjToBeUnmasked.getClass().getName());
            return messageObjToBeUnmasked;
        }
        String textToBeUnmasked = messageObjToBeUnmasked.toString();
        JSONObject finalResultObj = new JSONObject(PIIMaskingHandler.unmaskPII(textToBeUnmasked));
        LOGGER.log(Level.FINE, "Final Result (without masking): {0}", finalResultObj);
        return finalResultObj;
    }
}
