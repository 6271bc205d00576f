/*
 * Abstraction over one LLM backend. Queries take the available tools in the provider's own JSON
 * format and write their outcome into the caller's resultObject instead of returning it.
 * convertToolsToLLMFormat builds that tool array from MCP tools, and filterToolsForQuery can
 * narrow it for one query first.
 */
package com.calvodex.mcp.client.service;

import com.calvodex.mcp.client.config.LlmConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An LLM that answers chat messages and may ask for tool calls.
 */
public interface LlmProvider {

    void queryWithTools(JSONArray messages, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException;

    void queryWithTools(String message, String context, JSONArray availableTools, JSONObject resultObject) throws McpClientException;

    LlmConfiguration getConfiguration();

    void setConfiguration(LlmConfiguration configuration);

    String getProviderName();

    boolean isConfigured();

    JSONArray convertToolsToLLMFormat(List<McpSchema.Tool> tools);

    JSONArray filterToolsForQuery(String query, JSONObject toolsDescription, JSONObject resultObject) throws McpClientException;

    void close();
}
