/*
 * Sends chat requests through an external AI connector library and records each outcome in a
 * result object that the caller supplies. The constructor sets up the connector from the
 * configuration's config path and extra settings. The array form of queryWithTools builds a token
 * object from the API key and organization, and a chat object from the messages, context, model,
 * token limit and any tools, then sends both. The single-string overload and filterToolsForQuery
 * build message arrays and hand them to that array form. Token usage adds up across calls that
 * reuse one result object. convertToolsToLLMFormat turns MCP tool definitions into function-style
 * entries for the "tools" field.
 */
package com.calvodex.mcp.client.service.impl;

import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.calvodex.mcp.client.service.LlmProvider;
import com.zoho.platformai.ai.connector.AIClientConnector;
import com.zoho.platformai.ai.constants.PlatformAIConstants;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIProvider implements LlmProvider {
    private static final Logger LOGGER = Logger.getLogger(PlatformAIProvider.class.getName());

    /**
     * setConfiguration replaces this field and rejects null, but the connector is not rebuilt, so
     * it stays tied to the provider and config path given at construction.
     */
    private LlmConfiguration configuration;

    private static final String DEFAULT_MODEL = "gpt-4.1";

    /**
     * Each instance keeps the connector of its own configuration.
     */
    private AIClientConnector clientConnector = null;

    public PlatformAIProvider(LlmConfiguration configuration, HashMap<String, String> extraConfig) {
        this.configuration = configuration;
        try{
            // Failure is only logged and the connector stays null. With a null connector,
            // queryWithTools writes a failure to resultObject.
            AIClientConnector.initialize(configuration.getConfigPath(), extraConfig, true);
            // Runs only if the static initialize call above returned without throwing, so a failed
            // initialize also leaves the connector null.
            clientConnector = new AIClientConnector(configuration.getProvider());
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize AIClientConnector for PlatformAI", e);
        }
    }
    
    /**
     * @param messages JSONArray containing the messages to be sent to the LLM. 
     * Each message has a "role" and a "content".
     * @param context String representing the context for the LLM query.
     * @param availableTools JSONArray of available tools for the LLM query.
     * This is used to determine which tools can be used, specific to the current query made
     * @param resultObject The following are the fields that will be put in the resultObject:
     *  "status" - "success" or "failure" indicating the status of the call 
     *  "message" - the first message returned by the LLM, or the error message in case of failure
     *  "usageStats" - {
     *       "prompt_tokens":number of tokens used for prompt,
     *       "completion_tokens":number of tokens used in completion
     *  }
     *  "status_code" - error code in case of an exception
     */
    @Override
    public void queryWithTools(JSONArray messages, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException{
        // Checked before the connector, so an empty array throws IllegalArgumentException even
        // when the connector is null, and that exception is not a McpClientException.
        if (messages == null || messages.isEmpty() ) {
            throw new IllegalArgumentException("Messages cannot be null or empty");
        }

        if(clientConnector != null) {

            JSONObject tokenObj = new JSONObject();
            tokenObj.put("access_token", configuration.getApiKey());
            // When no organization id is set, org.json's put with a null value drops the key, so
            // the request carries no organization_id.
            tokenObj.put("organization_id", configuration.getOrganizationId());

            JSONObject chatObj = new JSONObject();
            chatObj.put("messages", messages);
            chatObj.put("context", context);
            chatObj.put("model", configuration.getModel());
            chatObj.put("max_tokens", configuration.getMaxTokens());
            // Tools are sent only when some are given; filterToolsForQuery passes null, so its
            // request is a plain chat.
            if(availableTools != null && !availableTools.isEmpty()) {
                chatObj.put("tools", availableTools);
            }
            chatObj.put("category", PlatformAIConstants.ModelType.CHAT.getModelLabel());

            LOGGER.log(Level.FINE, "Querying OpenAI with chatObj: {0}", chatObj.toString());

            try{
                JSONObject response = clientConnector.generatePAIFormatData(tokenObj, chatObj);
                // An "error" key marks a failed reply. Details may be nested one level under
                // "api_error". This branch sets no status_code, unlike the catch below.
                if(response.has("error")){
                    JSONObject error = response.getJSONObject("error");
                    if(error.has("api_error")){
                        error = error.getJSONObject("api_error");
                    }
                    String errorMessage = error.optString("message", "Unknown error occurred");
                    LOGGER.log(Level.SEVERE, "Error in LLM response: {0}", errorMessage);
                    resultObject.put("status", "failure");
                    resultObject.put("message", errorMessage);
                }
                else {
                    JSONObject responseOutput = response.getJSONObject("data");
                    // Only the first returned message is kept, as a whole object, so a caller
                    // reads its "content" or tool calls from it.
                    JSONObject messageObject = responseOutput.getJSONArray("messages").getJSONObject(0);
                    resultObject.put("message", messageObject);
                    JSONObject usageStats = new JSONObject();
                    long promptTokens = 0, completionTokens = 0;
                    // Usage adds up in place. If resultObject already holds 100 prompt and 20
                    // completion tokens and this reply reports 50 input and 10 output, the stored
                    // totals become 150 and 30. A fresh resultObject starts from zero.
                    if (resultObject.has("usageStats")) {
                        usageStats = resultObject.getJSONObject("usageStats");
                        promptTokens = usageStats.getLong("prompt_tokens");
                        completionTokens = usageStats.getLong("completion_tokens");
                    }
                    JSONObject usageStatsObject = responseOutput.getJSONObject("usage").getJSONObject("ai_stats");
                    promptTokens += usageStatsObject.getInt("input_tokens");
                    completionTokens += usageStatsObject.getInt("output_tokens");
                    usageStats.put("prompt_tokens", promptTokens);
                    usageStats.put("completion_tokens", completionTokens);
                    resultObject.put("usageStats", usageStats);
                    resultObject.put("status", "success");
                }
            }
            catch(Exception e){
                // Also catches a response with missing or mistyped keys. An exception without a
                // message is described by its class name.
                String exceptionMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                resultObject.put("status", "failure");
                // Set only on exceptions; the error-reply branch above leaves status_code unset.
                resultObject.put("status_code", 12029);
                resultObject.put("message", exceptionMessage);
            }
        }
        else {
            // Reached when the constructor failed to build the connector; no exception is thrown,
            // so callers must check "status".
            resultObject.put("status", "failure");
            resultObject.put("message", "AIClientConnector is not initialized");
        }
    }
    
    @Override
    public void queryWithTools(String message, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException {
        // A blank or whitespace-only message is rejected before it is wrapped as a single
        // user-role message.
        if (message == null || message.trim().isEmpty()) {
            throw new IllegalArgumentException("Message cannot be null or empty");
        }

        JSONArray messages = new JSONArray();
        JSONObject userMessage = new JSONObject();
        userMessage.put("role", "user");
        userMessage.put("content", message);
        messages.put(userMessage);

        queryWithTools(messages, context, availableTools, resultObject);
    }
    
    @Override
    public LlmConfiguration getConfiguration() {
        return configuration;
    }
    
    @Override
    public void setConfiguration(LlmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }
        this.configuration = configuration;
    }
    
    @Override
    public String getProviderName() {
        return configuration.getProvider();
    }
    
    /**
     * Checks only the key and model strings, not the connector, so a provider reported as
     * configured can still fail with "AIClientConnector is not initialized".
     */
    @Override
    public boolean isConfigured() {
        return configuration != null && 
               configuration.getApiKey() != null && 
               !configuration.getApiKey().trim().isEmpty() &&
               configuration.getModel() != null && 
               !configuration.getModel().trim().isEmpty();
    }
    
    @Override
    public JSONArray convertToolsToLLMFormat(List<McpSchema.Tool> tools) {
        // Each tool becomes {"type":"function","function":{name, description, parameters}}, and
        // the order of the input list is kept.
        JSONArray openAITools = new JSONArray();
        
        for (McpSchema.Tool tool : tools) {
            JSONObject openAITool = new JSONObject();
            openAITool.put("type", "function");
            
            JSONObject function = new JSONObject();
            function.put("name", tool.name());
            function.put("description", tool.description());
            
            // Parse the inputSchema if available
            if (tool.inputSchema() != null) {
                try {
                    JSONObject properties = new JSONObject(tool.inputSchema().properties());

                    JSONObject inputSchema = new JSONObject();
                    inputSchema.put("type", "object");
                    inputSchema.put("properties", properties);
                    
                    // Add required fields if present
                    List<String> requiredFields = tool.inputSchema().required();
                    // For example, a schema whose required list is ["id"] yields
                    // "required":["id"]; an empty or null list adds no key.
                    if (requiredFields != null && !requiredFields.isEmpty()) {
                        inputSchema.put("required", new JSONArray(requiredFields));
                    }
                    
                    function.put("parameters", inputSchema);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to parse input schema for tool {0}: {1}", 
                              new Object[]{tool.name(), e.getMessage()});
                    // Fall back to basic schema if parsing fails
                    JSONObject basicSchema = new JSONObject();
                    basicSchema.put("type", "object");
                    basicSchema.put("properties", new JSONObject());
                    function.put("parameters", basicSchema);
                }
            }
            
            openAITool.put("function", function);
            openAITools.put(openAITool);
        }
        
        return openAITools;
    }
    
    @Override
    public JSONArray filterToolsForQuery(String query, JSONObject toolsDescription, JSONObject resultObject) throws McpClientException {
        JSONArray filteredTools = new JSONArray();
        JSONArray messages = new JSONArray();

        String systemPrompt = "You are a helpful tool identification assistant that can understand the user's query and pick up a set of tools from the list of tools given to you. You should return the tool names as a JSONArray like this: [\"tool_1\", \"tool_2\"]";

        // The instruction goes in as the first message, with the assistant role. The user message
        // then joins the query and the serialized tool descriptions.
        messages.put(new JSONObject().put("role", "assistant").put("content", systemPrompt));

        query = "User query: " + query + "\nAvailable tools (each tool is a JSON object with name and description):" + toolsDescription.toString();
        messages.put(new JSONObject().put("role", "user").put("content", query));

        // resultObject is shared with the caller, so the token usage of this filtering call adds
        // to any later query that reuses it.
        queryWithTools(messages, null, null, resultObject);
        // queryWithTools sets "status" on each path that returns normally, so this lookup has a
        // value to read.
        String status = resultObject.getString("status");

        if("failure".equalsIgnoreCase(status)) {
            String errorMessage = resultObject.getString("message");
            LOGGER.log(Level.SEVERE, "Error in LLM response: {0}", errorMessage);
            return filteredTools;
        }
        else {
            JSONObject response = resultObject.getJSONObject("message");
            String responseContent = response.getString("content");
            // The reply text must parse as a JSON array such as ["tool_1","tool_2"]. Any other
            // text makes the JSONArray constructor throw, and nothing here catches it.
            filteredTools = new JSONArray(responseContent);
        }

        return filteredTools;
    }

    
    @Override
    public void close() {
        // No resources to close
        LOGGER.fine("OpenAI provider closed");
    }
}
