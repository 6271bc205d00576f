/*
 * Checks PlatformAIProvider against the test server's PlatformAI configuration. Plain queries
 * report success, echo the query back and add their token usage into the caller's result object. A
 * configuration file that does not exist becomes a failure status. MCP tools are turned into
 * function definitions and narrowed to those a query names.
 */
package com.calvodex.mcp.client.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.mcp.client.TestMcpServer;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PlatformAIProviderTest {

    /**
     * Builds a new provider with an empty extra-configuration map on every call.
     */
    static PlatformAIProvider provider() throws Exception {
        return new PlatformAIProvider(TestMcpServer.llmConfiguration(TestMcpServer.platformAIConfig()), new HashMap<>());
    }

    @Test
    void queriesSumTheirTokensInTheResult() throws Exception {
        PlatformAIProvider provider = provider();
        JSONObject result = new JSONObject();
        // Both calls write into the same result. Each call counts 3 prompt tokens and gets the
        // same three words back as 3 completion tokens, so the 6 asserted below shows that usage
        // is summed across calls rather than overwritten.
        provider.queryWithTools("hello there world", "context", null, result);
        provider.queryWithTools("hello there world", "context", null, result);

        assertEquals("success", result.getString("status"));
        assertEquals("hello there world", result.getJSONObject("message").getString("content"));
        assertEquals(6, result.getJSONObject("usageStats").getLong("prompt_tokens"));
        assertEquals(6, result.getJSONObject("usageStats").getLong("completion_tokens"));

        JSONObject failed = new JSONObject();
        // A configuration that names a file that does not exist is reported as status failure in
        // the result, not as an exception thrown out of queryWithTools.
        new PlatformAIProvider(TestMcpServer.llmConfiguration("no-such-platformai.json"), new HashMap<>())
                .queryWithTools("hello", "context", null, failed);
        assertEquals("failure", failed.getString("status"));
    }

    @Test
    void toolsAreConvertedAndFiltered() throws Exception {
        McpSchema.Tool tool = McpSchema.Tool.builder().name("get-sum").description("Adds")
                .inputSchema(McpJsonMapper.getDefault(), "{\"type\": \"object\", \"properties\": {\"a\": {\"type\": \"number\"}}, \"required\": [\"a\"]}")
                .build();
        JSONObject function = provider().convertToolsToLLMFormat(List.of(tool)).getJSONObject(0).getJSONObject("function");
        assertEquals("get-sum", function.getString("name"));
        assertEquals("number", function.getJSONObject("parameters").getJSONObject("properties").getJSONObject("a").getString("type"));
        assertEquals(List.of("a"), function.getJSONObject("parameters").getJSONArray("required").toList());

        // Only get-sum appears as a whole word in the query, so echo drops out of the catalogue.
        JSONArray filtered = provider().filterToolsForQuery("please run get-sum",
                new JSONObject().put("get-sum", "Adds").put("echo", "Echoes"), new JSONObject());
        assertEquals(List.of("get-sum"), filtered.toList());
    }
}
